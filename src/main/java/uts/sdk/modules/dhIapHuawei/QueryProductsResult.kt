/*
 * Result passed to a product query's success callback, carrying a non-null list of HWProduct.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class QueryProductsResult (
    // 商品列表
    @JsonNotNull
    open var products: UTSArray<HWProduct>

) : UTSObject()
