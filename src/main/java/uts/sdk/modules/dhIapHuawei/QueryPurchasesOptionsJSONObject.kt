/*
 * JSON-object form of the purchase query options, with generic UTSCallback callbacks.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * productType and queryType are lateinit, so reading either before it is assigned throws.
 */
open class QueryPurchasesOptionsJSONObject : UTSJSONObject() {
	// 商品类型
    open lateinit var productType: String
    // 查询类型
    open lateinit var queryType: String
    // 成功回调
    open var success: UTSCallback? = null
    // 失败回调
    open var fail: UTSCallback? = null
    // 完成回调
    open var complete: UTSCallback? = null
}
