/*
 * Script-side form of ManageSubOptions. Its untyped UTSCallback fields are wrapped in typed
 * lambdas by showManageSubscriptionsByJs before it delegates.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ManageSubOptionsJSONObject : UTSJSONObject() {
	/**
	 * 接口调用成功的回调函数。
	 */
	open var success: UTSCallback? = null
	/**
	 * 接口调用失败的回调函数。
	 */
	open var fail: UTSCallback? = null
	/**
	 * 接口调用结束的回调函数（调用成功、失败都会执行）。
	 */
	open var complete: UTSCallback? = null
}
