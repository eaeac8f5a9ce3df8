package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.UTSObject

/**
 * 商品信息，QueryProductsResult.products 的元素。
 */
open class HWProduct : UTSObject()
