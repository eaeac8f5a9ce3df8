/*
 * JSON-object form of the product query options, holding its callbacks as generic UTSCallback
 * values rather than typed functions.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Both lateinit fields throw if they are read before being set.
 */
open class QueryProductsOptionsJSONObject : UTSJSONObject() {
	// 商品类型
    open lateinit var productType: String
    // 商品 ID 列表
    open lateinit var productIds: UTSArray<String>
    // 成功回调
    open var success: UTSCallback? = null
    // 失败回调
    open var fail: UTSCallback? = null
    // 完成回调
    open var complete: UTSCallback? = null
}
