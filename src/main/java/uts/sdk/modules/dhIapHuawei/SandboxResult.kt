/*
 * Result given to the sandbox success callback; activated defaults to false when it is not passed.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SandboxResult (
    // 是否成功激活沙盒模式
    @JsonNotNull
    open var activated: Boolean = false

) : UTSObject()
