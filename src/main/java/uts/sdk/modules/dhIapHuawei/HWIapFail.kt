package uts.sdk.modules.dhIapHuawei

import io.dcloud.uniapp.IUniError

/**
 * The error every fail callback of this module receives.
 */
interface HWIapFail : IUniError {
	override val errCode: Number
}
