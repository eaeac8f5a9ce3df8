package uts.sdk.modules.dhRecorder

import io.dcloud.uts.UTSObject

/**
 * onStop 的结果。
 */
open class StopRecordResult (
	open var success: Boolean,
	// 录音文件路径（file://）
	open var tempFilePath: String,
	// 时长（毫秒，不含暂停时段）
	open var duration: Number,
	// 文件大小（字节）
	open var fileSize: Number,
	// 录音被中断时为 true
	open var interrupted: Boolean
) : UTSObject()
