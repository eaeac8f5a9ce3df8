/*
 * Options for the sandbox call, carrying only optional callbacks: success gets a SandboxResult and
 * fail gets an HWIapFail.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.UTSObject

open class SandboxOptions (
    // 成功回调
    open var success: ((res: SandboxResult) -> Unit)? = null,
    // 失败回调
    open var fail: ((error: HWIapFail) -> Unit)? = null,
    // 完成回调
    open var complete: (() -> Unit)? = null
) : UTSObject()
