/*
 * Applies a FloatWindowState to the shown float window on the main thread. Each non-null field
 * updates the content text, the duration and title, the pause flag or the content colour. Nothing
 * changes once the window is gone.
 */
package uts.sdk.modules.dhFloatWindow

import android.graphics.Color

import io.dcloud.uts.console

class UpdateStateRunnable(private val state: FloatWindowState) : Runnable {
    override fun run() {
        // Only the fields given are applied; the window may have been hidden since the post.
        if (floatView == null) return
        if (state.content != null) contentTextView?.text = state.content
        if (state.duration != null) {
            currentDuration = state.duration!!
            // The title is rebuilt from the saved currentTitle together with the new duration.
            titleTextView?.text = buildTitleText(currentTitle, currentDuration)
        }
        if (state.isPaused != null) currentIsPaused = state.isPaused!!
        if (state.contentColor != null) {
            try {
                // A colour string that cannot be parsed throws; it is logged and the old colour
                // stays.
                contentTextView?.setTextColor(Color.parseColor(state.contentColor))
            } catch (e: Throwable) {
                console.log("[float-window] contentColor 无效:", state.contentColor, e)
            }
        }
    }
}
