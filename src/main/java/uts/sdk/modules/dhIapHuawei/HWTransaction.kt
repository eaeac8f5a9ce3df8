package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 单笔 IAP 交易结果。
 */
open class HWTransaction (
	@JsonNotNull
	open var purchaseOrderId: String,
	@JsonNotNull
	open var purchaseToken: String,
	@JsonNotNull
	open var productId: String,
	@JsonNotNull
	/**
	 * 商品类型。
	 */
	open var productType: String,
	@JsonNotNull
	/**
	 * 购买时间。
	 */
	open var purchaseTime: Number,
	@JsonNotNull
	open var quantity: Number,
	@JsonNotNull
	open var jwsPurchaseOrder: String,
	/**
	 * 订阅状态，可为空。
	 */
	open var jwsSubscriptionStatus: String? = null
) : UTSObject()
