package uts.sdk.modules.dhRecorder

import io.dcloud.uniapp.IUniError

/**
 * The error that onError receives.
 */
interface RecorderFail : IUniError {
	override val errCode: Number
}
