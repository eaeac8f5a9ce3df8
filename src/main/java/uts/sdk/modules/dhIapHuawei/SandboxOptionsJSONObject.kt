/*
 * JSON-object form of the sandbox options, where every field is a nullable UTSCallback that starts
 * as null.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SandboxOptionsJSONObject : UTSJSONObject() {
   // 成功回调
    open var success: UTSCallback? = null
    // 失败回调
    open var fail: UTSCallback? = null
    // 完成回调
    open var complete: UTSCallback? = null
}
