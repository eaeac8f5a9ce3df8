/*
 * When an animation ends, passes the float window's current x and y to savePosition.
 */
package uts.sdk.modules.dhFloatWindow

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context

class AnimationEndListener(private val ctx: Context) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Skipped when layoutParams is null, which is the case after the window has been hidden.
        layoutParams?.let {
            savePosition(ctx, it.x, it.y)
        }
    }
}
