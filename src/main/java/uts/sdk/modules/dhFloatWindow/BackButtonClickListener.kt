/*
 * Handles the back button: it brings the host app's launch activity to the front, then reports a
 * "back" action to actionCallback.
 */
package uts.sdk.modules.dhFloatWindow

import android.content.Context
import android.content.Intent
import android.view.View

import io.dcloud.uts.console

class BackButtonClickListener(private val ctx: Context) : View.OnClickListener {
    override fun onClick(v: View) {
        try {
            val pkg = ctx.packageName
            val intent = ctx.packageManager.getLaunchIntentForPackage(pkg)
            // Null when the package has no launch intent; nothing is started, but the callback
            // below still fires.
            if (intent != null) {
                // NEW_TASK is required when ctx is not an Activity; SINGLE_TOP reuses the activity
                // if it is already on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                ctx.startActivity(intent)
            }
        } catch (e: Throwable) {
            console.log("[float-window] 返回主 App 失败:", e)
        }
        // Runs even if the launch failed, and any exception from the callback is ignored.
        if (actionCallback != null) {
            try {
                actionCallback!!.invoke("back", "")
            } catch (_: Throwable) {
            }
        }
    }
}
