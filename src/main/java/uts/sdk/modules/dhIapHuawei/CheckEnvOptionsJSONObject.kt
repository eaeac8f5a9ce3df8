package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Untyped mirror of CheckEnvOptions for JS callers.
 */
open class CheckEnvOptionsJSONObject : UTSJSONObject() {
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
