/*
 * Declares the recorder controls and, for each event (start, stop, frame, error, pause, resume),
 * an on and an off registration. getRecorderManager returns the single shared RecorderManager as
 * this type.
 */
package uts.sdk.modules.dhRecorder

/**
 * 录音管理器接口，getRecorderManager() 返回其实现
 */
interface IRecorderManager {
	fun start(options: RecorderOptions)
	fun stop()
	fun pause()
	fun resume()
	fun cancel()
	fun onStart(callback: () -> Unit)
	fun offStart(callback: () -> Unit)
	fun onStop(callback: (result: StopRecordResult) -> Unit)
	fun offStop(callback: (result: StopRecordResult) -> Unit)
	fun onFrameRecorded(callback: (frameBuffer: RecorderFrameData) -> Unit)
	fun offFrameRecorded(callback: (frameBuffer: RecorderFrameData) -> Unit)
	fun onError(callback: (error: RecorderFail) -> Unit)
	fun offError(callback: (error: RecorderFail) -> Unit)
	fun onPause(callback: () -> Unit)
	fun offPause(callback: () -> Unit)
	fun onResume(callback: () -> Unit)
	fun offResume(callback: () -> Unit)
}
