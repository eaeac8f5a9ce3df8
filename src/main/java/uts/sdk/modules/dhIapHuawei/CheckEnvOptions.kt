package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.UTSObject

/**
 * 环境检查的参数对象；只有回调，且都可省略。
 */
open class CheckEnvOptions (
	/**
	 * 接口调用成功的回调函数。
	 */
	open var success: ((res: CheckEnvResult) -> Unit)? = null,
	/**
	 * 接口调用失败的回调函数。
	 */
	open var fail: ((error: HWIapFail) -> Unit)? = null,
	/**
	 * 接口调用结束的回调函数（调用成功、失败都会执行）。
	 */
	open var complete: (() -> Unit)? = null
) : UTSObject()
