package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 完成交易的参数对象；finishPurchase 成功时没有结果，success 不带参数。
 */
open class FinishPurchaseOptions (
	@JsonNotNull
	open var purchaseOrderId: String,
	@JsonNotNull
	open var purchaseToken: String,
	@JsonNotNull
	/**
	 * 商品类型。
	 */
	open var productType: String,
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
