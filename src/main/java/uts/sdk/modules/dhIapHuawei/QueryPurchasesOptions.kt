/*
 * Typed options for a purchase query with product and query types required as non-null strings;
 * success receives a QueryPurchasesResult, fail an HWIapFail, and complete takes no argument.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class QueryPurchasesOptions (
    // 商品类型
    @JsonNotNull
    open var productType: String,
    // 查询类型
    @JsonNotNull
    open var queryType: String,
    // 成功回调
    open var success: ((res: QueryPurchasesResult) -> Unit)? = null,
    // 失败回调
    open var fail: ((error: HWIapFail) -> Unit)? = null,
    // 完成回调
    open var complete: (() -> Unit)? = null
) : UTSObject()
