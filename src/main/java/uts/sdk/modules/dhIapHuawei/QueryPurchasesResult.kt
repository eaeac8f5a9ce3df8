/*
 * Result handed to a purchase query's success callback, holding a non-null list of HWTransaction
 * entries.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class QueryPurchasesResult (
    // 交易列表
    @JsonNotNull
    open var transactions: UTSArray<HWTransaction>

) : UTSObject()
