package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 发起购买的参数对象。
 */
open class PurchaseOptions (
	@JsonNotNull
	/**
	 * 商品 ID。
	 */
	open var productId: String,
	@JsonNotNull
	/**
	 * 商品类型。
	 */
	open var productType: String,
	/**
	 * 开发者附加数据。
	 */
	open var developerPayload: String? = null,
	/**
	 * 接口调用成功的回调函数。
	 */
	open var success: ((HWPurchaseResult) -> Unit)? = null,
	/**
	 * 接口调用失败的回调函数。
	 */
	open var fail: ((HWIapFail) -> Unit)? = null,
	/**
	 * 接口调用结束的回调函数（调用成功、失败都会执行）。
	 */
	open var complete: (() -> Unit)? = null
) : UTSObject()
