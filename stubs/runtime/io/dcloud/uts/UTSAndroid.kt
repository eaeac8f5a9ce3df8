// Stand-in for the uni-app x runtime's UTSAndroid (io.dcloud.uts), which the host app brings.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import java.io.File

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null

    /** The host hands over its application context and current activity. */
    fun setAppContext(context: Context?) { appContext = context }
    fun setUniActivity(activity: Activity?) { uniActivity = activity }

    fun getAppContext(): Context? = appContext
    fun getUniActivity(): Activity? = uniActivity

    /**
     * Resolves a plug-in path such as "/static/float-window/x.png" to the file under the plug-in's
     * folder (the system property `uts.pluginRoot`, else the working directory); "" when there is none.
     */
    fun getResourcePath(path: String): String {
        val root = System.getProperty("uts.pluginRoot") ?: System.getProperty("user.dir")
        val file = File(root, path.trimStart('/'))
        return if (file.isFile) file.absolutePath else ""
    }
}
