/*
 * Typed options for a product query: the product type and the ID list are required and marked
 * non-null for JSON, while the three callbacks default to null.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class QueryProductsOptions (
    // 商品类型
    @JsonNotNull
    open var productType: String,
    @JsonNotNull
    // 商品 ID 列表
    open var productIds: UTSArray<String>,
    // 成功回调
    open var success: ((res: QueryProductsResult) -> Unit)? = null,
    // 失败回调
    open var fail: ((error: HWIapFail) -> Unit)? = null,
    // 完成回调
    open var complete: (() -> Unit)? = null
) : UTSObject()
