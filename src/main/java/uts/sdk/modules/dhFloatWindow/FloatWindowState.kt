/*
 * Holds the window's content, duration, pause flag and content colour; any of these may be null.
 */
package uts.sdk.modules.dhFloatWindow

import io.dcloud.uts.UTSObject

open class FloatWindowState(
    open var content: String? = null,
    open var duration: Number? = null,
    open var isPaused: Boolean? = null,
    open var contentColor: String? = null,
) : UTSObject()
