/*
 * Lets the user drag the float window. On down, it records where the window and the finger start.
 * On each move, it offsets the window by the finger's travel, limited by clampX and clampY. On
 * release after a drag, it calls snapToEdgeIfNeeded. Touches that never pass the touch slop return
 * false, so the view can still handle them as taps.
 */
package uts.sdk.modules.dhFloatWindow

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

class DragTouchListener(private val ctx: Context) : View.OnTouchListener {
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    private var isDragging = false
    /**
     * The minimum finger travel, in pixels, before a move counts as a drag.
     */
    private var touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (layoutParams == null || windowManager == null || floatView == null) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Every later move is measured from these starting values rather than added up
                // step by step, so rounding errors don't build up.
                initialX = layoutParams!!.x
                initialY = layoutParams!!.y
                initialTouchX = event.rawX
                initialTouchY = event.rawY
                isDragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // rawX and rawY are screen coordinates, so they stay correct while the window
                // moves under the finger.
                val dx = event.rawX - initialTouchX
                val dy = event.rawY - initialTouchY
                if (!isDragging) {
                    // Ignore small movements until the touch slop is exceeded
                    if (kotlin.math.sqrt((dx * dx + dy * dy).toDouble()) < touchSlop) return false
                    // Once set, the slop check is skipped for the rest of the gesture.
                    isDragging = true
                }
                // Example: a start x of 100 and a dx of 37.6 give a newX of 137 before clamping.
                var newX = initialX + dx.toInt()
                var newY = initialY + dy.toInt()
                newX = clampX(ctx, newX)
                newY = clampY(ctx, newY)
                layoutParams!!.x = newX
                layoutParams!!.y = newY
                try {
                    windowManager!!.updateViewLayout(floatView!!, layoutParams)
                } catch (_: Throwable) {
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    snapToEdgeIfNeeded(ctx)
                    isDragging = false
                    return true
                }
                // Returning false for a tap lets the view's own touch handling run.
                return false
            }
            else -> return false
        }
    }
}
