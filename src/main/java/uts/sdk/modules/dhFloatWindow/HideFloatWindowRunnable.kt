/*
 * Removes the float view from the window manager and clears the shared view, text and layout
 * references.
 */
package uts.sdk.modules.dhFloatWindow

import io.dcloud.uts.console

class HideFloatWindowRunnable : Runnable {
    override fun run() {
        // Does nothing if the window is already hidden, so repeated calls are harmless.
        if (windowManager == null || floatView == null) return
        try {
            windowManager!!.removeView(floatView!!)
        } catch (e: Throwable) {
            // A failed removal is only logged, so the references below are still cleared.
            console.log("[float-window] removeView 失败:", e)
        }
        floatView = null
        contentTextView = null
        titleTextView = null
        layoutParams = null
    }
}
