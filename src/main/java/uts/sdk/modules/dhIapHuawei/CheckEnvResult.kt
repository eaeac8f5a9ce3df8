package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.UTSObject

/**
 * 环境检查结果。
 */
open class CheckEnvResult : UTSObject()
