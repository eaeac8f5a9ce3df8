/*
 * Has the same four nullable fields as FloatWindowState, but extends UTSJSONObject instead of
 * UTSObject.
 */
package uts.sdk.modules.dhFloatWindow

import io.dcloud.uts.UTSJSONObject

open class FloatWindowStateJSONObject : UTSJSONObject() {
        open var content: String? = null
        
        open var duration: Number? = null
        
        open var isPaused: Boolean? = null
        
        open var contentColor: String? = null
}
