/*
 * Builds the error passed to onError. Its message comes from recorderErrors by code and is empty
 * when the code is not in the table.
 */
package uts.sdk.modules.dhRecorder

import io.dcloud.uniapp.UniError

class RecorderFailImpl : UniError, RecorderFail {
	override var errCode : Number = 8010001
	constructor(errCode : Number) : super() {
		this.errSubject = UniErrorSubject
		this.errCode  = errCode
		this.errMsg = recorderErrors.get(errCode) ?: ""
	}
}
