/*
 * On each animation frame, moves the float window horizontally by using the animator's current
 * value as its x coordinate.
 */
package uts.sdk.modules.dhFloatWindow

import android.animation.ValueAnimator

class AnimatorUpdateListenerImpl : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Hiding the window clears this shared state, so an animation still running just stops
        // applying frames.
        if (layoutParams == null || windowManager == null || floatView == null) return
        // The cast assumes the animator produces Int values.
        val x = animation.animatedValue as Int
        layoutParams!!.x = x
        try {
            windowManager!!.updateViewLayout(floatView!!, layoutParams)
        } catch (_: Throwable) {
        }
    }
}
