/*
 * Holds the options for showing the float window: title, content text, a duration and button
 * labels, all of them optional.
 */
package uts.sdk.modules.dhFloatWindow

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class FloatWindowOptions(
    open var title: String? = null,
    open var content: String? = null,
    open var duration: Number? = null,
    open var buttons: UTSArray<String>? = null,
) : UTSObject()
