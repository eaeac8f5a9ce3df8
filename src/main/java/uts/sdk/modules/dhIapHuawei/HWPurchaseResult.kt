package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 购买完成后返回的结果对象。
 */
open class HWPurchaseResult (
	@JsonNotNull
	/**
	 * 购买结果状态。
	 */
	open var state: String,
	/**
	 * 交易详情对象，可为空。
	 */
	open var transaction: HWTransaction? = null
) : UTSObject()
