/*
 * Builds the error passed to fail callbacks. Its message comes from HWIapErrors by code and is
 * empty when the code is not in the table.
 */
package uts.sdk.modules.dhIapHuawei

import io.dcloud.uniapp.UniError

class HWIapFailImpl : UniError, HWIapFail {
	override var errCode : Number = 9030001
	constructor(errCode : Number) : super() {
		this.errSubject = UniErrorSubject
		this.errCode  = errCode
		this.errMsg = HWIapErrors.get(errCode) ?: ""
	}
}
