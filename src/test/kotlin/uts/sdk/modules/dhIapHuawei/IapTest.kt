/*
 * Checks that the Huawei IAP module reports itself unsupported on this platform: isSupported is
 * false. Each of the seven entry points, in both plain and ByJs form, calls fail with code 9030001
 * and then complete, and never calls success. describe flattens a fail into one string, so a whole
 * call sequence can be compared against a single list.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class IapTest {
	/**
	 * The expected fail rendered as describe renders it: the word "fail", code, subject and
	 * message, separated by spaces.
	 */
	private val unsupported = "fail 9030001 dh-iap-huawei 当前平台不支持（需鸿蒙 Next / HarmonyOS 5+）"

	private fun describe(f: HWIapFail) = "fail ${f.errCode} ${f.errSubject} ${f.errMsg}"

	@Test
	fun isSupportedSaysFalse() {
		assertFalse(isSupported())
		assertFalse(isSupportedByJs())
	}

	@Test
	fun everyEntryPointFailsThenCompletes() {
		val calls = mutableListOf<String>()
		// The trailing Unit makes each lambda return Unit rather than the Boolean from add.
		val fail = { f: HWIapFail -> calls.add(describe(f)); Unit }
		val done = { calls.add("complete"); Unit }
		// Any call to success would add "success" and break the expected list.
		val never: (Any?) -> Unit = { calls.add("success") }
		checkEnvironment(CheckEnvOptions(success = never, fail = fail, complete = done))
		queryProducts(QueryProductsOptions("consumable", _uA("p1"), success = never, fail = fail, complete = done))
		createPurchase(PurchaseOptions("p1", "consumable", success = never, fail = fail, complete = done))
		finishPurchase(FinishPurchaseOptions("o1", "t1", "consumable", success = { calls.add("success") }, fail = fail, complete = done))
		queryPurchases(QueryPurchasesOptions("consumable", "all", success = never, fail = fail, complete = done))
		showManageSubscriptions(ManageSubOptions(success = { calls.add("success") }, fail = fail, complete = done))
		isSandboxActivated(SandboxOptions(success = never, fail = fail, complete = done))
		// The expectation is seven [fail, complete] pairs in call order. It holds only if each
		// entry point reports synchronously and calls fail before complete.
		assertEquals(List(7) { listOf(unsupported, "complete") }.flatten(), calls)
	}

	@Test
	fun everyByJsWrapperFailsThenCompletes() {
		val calls = mutableListOf<String>()
		val success = UTSCallback { calls.add("success") }
		// The ByJs wrappers pass the fail object as the callback's first argument, which is cast
		// back to HWIapFail here.
		val fail = UTSCallback { args -> calls.add(describe(args[0] as HWIapFail)) }
		val complete = UTSCallback { calls.add("complete") }
		checkEnvironmentByJs(CheckEnvOptionsJSONObject().apply { this.success = success; this.fail = fail; this.complete = complete })
		queryProductsByJs(QueryProductsOptionsJSONObject().apply {
			productType = "consumable"; productIds = _uA("p1"); this.success = success; this.fail = fail; this.complete = complete
		})
		createPurchaseByJs(PurchaseOptionsJSONObject().apply {
			productId = "p1"; productType = "consumable"; this.success = success; this.fail = fail; this.complete = complete
		})
		finishPurchaseByJs(FinishPurchaseOptionsJSONObject().apply {
			purchaseOrderId = "o1"; purchaseToken = "t1"; productType = "consumable"
			this.success = success; this.fail = fail; this.complete = complete
		})
		queryPurchasesByJs(QueryPurchasesOptionsJSONObject().apply {
			productType = "consumable"; queryType = "all"; this.success = success; this.fail = fail; this.complete = complete
		})
		showManageSubscriptionsByJs(ManageSubOptionsJSONObject().apply { this.success = success; this.fail = fail; this.complete = complete })
		isSandboxActivatedByJs(SandboxOptionsJSONObject().apply { this.success = success; this.fail = fail; this.complete = complete })
		// The ByJs forms must give the same seven pairs, in the same order, as the plain calls.
		assertEquals(List(7) { listOf(unsupported, "complete") }.flatten(), calls)
	}
}
