package uts.sdk.modules.dhFloatWindow

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/**
 * Same fields as FloatWindowOptions, built on a UTSJSONObject base.
 */
open class FloatWindowOptionsJSONObject : UTSJSONObject() {
        open var title: String? = null
        
        open var content: String? = null
        
        open var duration: Number? = null
        
        open var buttons: UTSArray<String>? = null
}
