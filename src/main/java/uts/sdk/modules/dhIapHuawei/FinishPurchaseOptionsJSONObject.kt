package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Untyped mirror of FinishPurchaseOptions; the three ids are lateinit, so reading one before the
 * caller sets it throws.
 */
open class FinishPurchaseOptionsJSONObject : UTSJSONObject() {
	lateinit var purchaseOrderId: String
	lateinit var purchaseToken: String
	/**
	 * 商品类型。
	 */
	lateinit var productType: String
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
