/*
 * Exposes the module's in-app purchase entry points, but in this build every call reports the
 * platform as unsupported. isSupported returns false, and each options-based function calls fail
 * with HWIapFailImpl(9030001) and then complete, so success is never reached. The code 9030001 is
 * the first entry in HWIapErrors, whose message says HarmonyOS Next / 5+ is required. Each ByJs
 * variant turns a script-side JSON options object into the typed options class, wrapping every
 * UTSCallback in a lambda that forwards to it, and then calls the typed function.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.Map
import io.dcloud.uts._uA

val UniErrorSubject: String = "dh-iap-huawei"
/**
 * Lookup from numeric error code to a user-facing message, keyed 9030001 through 9030013.
 */
val HWIapErrors: Map<Number, String> = Map(
    _uA(
        _uA(9030001, "当前平台不支持（需鸿蒙 Next / HarmonyOS 5+）"),
        _uA(9030002, "未登录华为账号"),
        _uA(9030003, "当前地区不支持 IAP"),
        _uA(9030004, "商品查询失败"),
        _uA(9030005, "商品不存在"),
        _uA(9030006, "用户取消"),
        _uA(9030007, "商品已拥有，请调用 queryPurchases 补发货"),
        _uA(9030008, "系统错误，请重试"),
        _uA(9030009, "购买失败"),
        _uA(9030010, "完成交易失败"),
        _uA(9030011, "查询订单失败"),
        _uA(9030012, "打开管理订阅页失败，请到华为应用市场 → 我的 → 自动扣费管理"),
        _uA(9030013, "沙箱状态查询失败")
    )
)
/**
 * Hard-coded false; isSupportedByJs returns this same value.
 */
fun isSupported(): Boolean {
    // 当前平台不支持华为 IAP
    return false
}
/**
 * fail always runs before complete; a null fail or complete is skipped by the safe call.
 */
fun checkEnvironment(options: CheckEnvOptions) {
    options.fail?.invoke(HWIapFailImpl(9030001))
    options.complete?.invoke()
}
/**
 * productType and productIds are not read; the result is the same unsupported failure.
 */
fun queryProducts(options: QueryProductsOptions) {
    options.fail?.invoke(HWIapFailImpl(9030001))
    options.complete?.invoke()
}
/**
 * productId, productType and developerPayload are ignored, so no purchase is started.
 */
fun createPurchase(options: PurchaseOptions) {
    options.fail?.invoke(HWIapFailImpl(9030001))
    options.complete?.invoke()
}
fun finishPurchase(options: FinishPurchaseOptions) {
    options.fail?.invoke(HWIapFailImpl(9030001))
    options.complete?.invoke()
}
fun queryPurchases(options: QueryPurchasesOptions) {
    options.fail?.invoke(HWIapFailImpl(9030001))
    options.complete?.invoke()
}
fun showManageSubscriptions(options: ManageSubOptions) {
    options.fail?.invoke(HWIapFailImpl(9030001))
    options.complete?.invoke()
}
fun isSandboxActivated(options: SandboxOptions) {
    options.fail?.invoke(HWIapFailImpl(9030001))
    options.complete?.invoke()
}
fun isSupportedByJs(): Boolean {
    return isSupported()
}
/**
 * Missing JSON callbacks stay null, and the safe calls in the wrapping lambdas turn them into
 * no-ops.
 */
fun checkEnvironmentByJs(options: CheckEnvOptionsJSONObject) {
    checkEnvironment(CheckEnvOptions(success = { res ->
        options.success?.invoke(res)
    }, fail = { f ->
        options.fail?.invoke(f)
    }, complete = {
        options.complete?.invoke()
    }))
}
fun queryProductsByJs(options: QueryProductsOptionsJSONObject) {
    queryProducts(QueryProductsOptions(productType = options.productType, productIds = options.productIds, success = { res ->
        options.success?.invoke(res)
    }, fail = { f ->
        options.fail?.invoke(f)
    }, complete = {
        options.complete?.invoke()
    }))
}
/**
 * Reading productId or productType here throws if the script side never set them.
 */
fun createPurchaseByJs(options: PurchaseOptionsJSONObject) {
    createPurchase(PurchaseOptions(productId = options.productId, productType = options.productType, developerPayload = options.developerPayload, success = { res ->
        options.success?.invoke(res)
    }, fail = { f ->
        options.fail?.invoke(f)
    }, complete = {
        options.complete?.invoke()
    }))
}
fun finishPurchaseByJs(options: FinishPurchaseOptionsJSONObject) {
    finishPurchase(FinishPurchaseOptions(purchaseOrderId = options.purchaseOrderId, purchaseToken = options.purchaseToken, productType = options.productType, success = {
        options.success?.invoke()
    }, fail = { f ->
        options.fail?.invoke(f)
    }, complete = {
        options.complete?.invoke()
    }))
}
fun queryPurchasesByJs(options: QueryPurchasesOptionsJSONObject) {
    queryPurchases(QueryPurchasesOptions(productType = options.productType, queryType = options.queryType, success = { res ->
        options.success?.invoke(res)
    }, fail = { f ->
        options.fail?.invoke(f)
    }, complete = {
        options.complete?.invoke()
    }))
}
/**
 * ManageSubOptions.success takes no argument, so the JSON success callback is invoked without a
 * result.
 */
fun showManageSubscriptionsByJs(options: ManageSubOptionsJSONObject) {
    showManageSubscriptions(ManageSubOptions(success = {
        options.success?.invoke()
    }, fail = { f ->
        options.fail?.invoke(f)
    }, complete = {
        options.complete?.invoke()
    }))
}
fun isSandboxActivatedByJs(options: SandboxOptionsJSONObject) {
    isSandboxActivated(SandboxOptions(success = { res ->
        options.success?.invoke(res)
    }, fail = { f ->
        options.fail?.invoke(f)
    }, complete = {
        options.complete?.invoke()
    }))
}
