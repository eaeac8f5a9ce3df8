package uts.sdk.modules.dhRecorder

import io.dcloud.uts.UTSObject

/**
 * onFrameRecorded 的帧信息。
 */
open class RecorderFrameData (
	open var frameData: String,
	open var isLastFrame: Boolean,
	// 本帧分贝
	open var decibel: Number
) : UTSObject()
