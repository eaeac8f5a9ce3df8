/*
 * Script-side purchase options read by createPurchaseByJs. productId and productType are lateinit,
 * so reading either before it is set throws UninitializedPropertyAccessException; the payload and
 * callbacks default to null.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PurchaseOptionsJSONObject : UTSJSONObject() {
	/**
	 * 商品 ID。
	 */
	lateinit var productId: String
	/**
	 * 商品类型。
	 */
	lateinit var productType: String
	/**
	 * 开发者附加数据。
	 */
	var developerPayload: String? = null
	/**
	 * 接口调用成功的回调函数。
	 */
	var success: UTSCallback? = null
	/**
	 * 接口调用失败的回调函数。
	 */
	var fail: UTSCallback? = null
	/**
	 * 接口调用结束的回调函数（调用成功、失败都会执行）。
	 */
	var complete: UTSCallback? = null
}
