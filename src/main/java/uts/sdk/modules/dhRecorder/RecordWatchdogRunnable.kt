/*
 * Ends a recording whose frames stop arriving. Every 500 ms it checks the time since the last
 * frame, or since start before the first frame. After more than 5 s outside pauses it reports
 * 8010005, saves the partial recording and releases resources.
 */
package uts.sdk.modules.dhRecorder

import io.dcloud.uts.Date
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus

// 超过该时长没有新帧即判定中断；长于录音线程约 3 秒的零读判定，兜底读取卡住的情形
const val RECORD_WATCHDOG_TIMEOUT_MS = 5000L

/**
 * 录音 watchdog：只看管启动它的那次录音（sessionId），帧不再到达时像 RecordRunnable 一样结束录音
 */
class RecordWatchdogRunnable(val sessionId: Int) : Runnable {
	override fun run() {
		// 暂停期间没有帧：从最近一次看到暂停的时刻起重新计时
		var pausedSeenAt: Number = 0
		while (isRecording && recordSessionId == sessionId) {
			try { Thread.sleep(500) } catch (_: Throwable) { return }
			if (isPaused) {
				pausedSeenAt = Date.now()
				continue
			}
			var since = if (firstFrameArrived) lastFrameTime else startTime
			// For example, if the recording was paused until t=10 s and the last frame came at 2
			// s, timing restarts at 10 s, so no error comes before 15 s.
			if (pausedSeenAt > since) since = pausedSeenAt
			if (isRecording && recordSessionId == sessionId && !terminalErrorReported && Date.now() - since > RECORD_WATCHDOG_TIMEOUT_MS) {
				notifyError(8010005, "录音被中断：超过5秒没有音频帧，麦克风读取可能已卡住")
				recorderManagerInstance?.saveInterruptedAndStop()
				releaseRecordResources(false, false)
				return
			}
		}
	}
}
