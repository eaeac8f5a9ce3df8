/*
 * Hides the float window, then reports a "close" action to actionCallback and ignores anything it
 * throws.
 */
package uts.sdk.modules.dhFloatWindow

import android.view.View

class CloseButtonClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        hideFloatWindow()
        if (actionCallback != null) {
            try {
                actionCallback!!.invoke("close", "")
            } catch (_: Throwable) {
            }
        }
    }
}
