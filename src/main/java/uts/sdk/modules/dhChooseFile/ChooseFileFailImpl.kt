/*
 * Wraps a numeric choose-file error code in a UniError, setting its subject and its message.
 */
package uts.sdk.modules.dhChooseFile

import io.dcloud.uniapp.UniError

class ChooseFileFailImpl : UniError, ChooseFileFail {
	override var errCode : Number = 8020001
	constructor(errCode : Number) : super() {
		this.errSubject = UniErrorSubject
		this.errCode  = errCode
		// Codes that have no entry in chooseFileErrors leave errMsg empty.
		this.errMsg = chooseFileErrors.get(errCode) ?: ""
	}
}
