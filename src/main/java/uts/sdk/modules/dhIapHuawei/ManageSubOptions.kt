/*
 * Typed callback set for the manage-subscriptions call; success carries no result, and fail
 * receives an HWIapFail.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.UTSObject

open class ManageSubOptions (
	/**
	 * 接口调用成功的回调函数。
	 */
	open var success: (() -> Unit)? = null,
	/**
	 * 接口调用失败的回调函数。
	 */
	open var fail: ((HWIapFail) -> Unit)? = null,
	/**
	 * 接口调用结束的回调函数（调用成功、失败都会执行）。
	 */
	open var complete: (() -> Unit)? = null
) : UTSObject()
