// Stand-in for the uni-app x runtime's error types (io.dcloud.uniapp), which the host app brings.
package io.dcloud.uniapp

/** The error interface that each module's `…Fail` interface extends: what a fail callback reads. */
interface IUniError {
    val errSubject: String
    val errCode: Number
    val errMsg: String
}

/** Base of the modules' `…FailImpl` classes. */
open class UniError() : Exception(), IUniError {
    override var errSubject: String = ""
    override open var errCode: Number = 0
    override var errMsg: String = ""
    override val message: String get() = errMsg
}
