/*
 * Holds the recorder module's shared state and helpers: the single RecorderManager, and the
 * @Volatile flags, file, timing, options and callbacks that the calling thread, the recording
 * thread and the watchdog read and write. It also provides permission checks, error reporting,
 * audio-format mapping, the choice of output directory and decibel computation.
 * releaseRecordResources tears a recording down. It clears the flags first, then stops the
 * AudioRecord and closes the file, and finally drops the notification, service, locks, audio
 * focus, WebSocket and diagnostic timer.
 */
package uts.sdk.modules.dhRecorder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.os.Process
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.Uint8Array
import io.dcloud.uts._uA
import java.io.File
import java.io.FileOutputStream

/**
 * Every RecorderFailImpl carries this string as its errSubject.
 */
val UniErrorSubject: String = "dh-recorder"
/**
 * Messages keyed by error code; a message passed to notifyError replaces the one here.
 */
val recorderErrors: Map<Number, String> = Map(
	_uA(
		_uA(8010001, "未授予麦克风权限"),
		_uA(8010002, "录音器初始化失败"),
		_uA(8010003, "录音启动失败"),
		_uA(8010004, "停止录音失败"),
		_uA(8010005, "录音被中断"),
		_uA(8010007, "录音数据处理异常")
	)
)

// 帧回调最小间隔（毫秒）
const val FRAME_CALLBACK_MIN_INTERVAL_MS = 100L

// ─────────────────── 模块状态（录音线程、watchdog 与调用线程共享） ───────────────────

var recorderManagerInstance: RecorderManager? = null

/**
 * The watchdog and the phone listener poll this flag; releaseRecordResources clears it first.
 */
@Volatile var isRecording = false
@Volatile var isPaused = false
@Volatile var audioRecord: AudioRecord? = null
@Volatile var recordingThread: Thread? = null
/**
 * A watchdog keeps running only while this value equals the id it was started with.
 */
@Volatile var recordSessionId = 0
@Volatile var recordFrameSize = 640
@Volatile var firstFrameArrived = false
/**
 * The watchdog measures silence from this time once firstFrameArrived is set, and from startTime
 * before that.
 */
@Volatile var lastFrameTime: Number = 0
@Volatile var lastFrameCallbackTs: Number = 0
// 中断类错误（8010005/8010007）每次录音只上报一次
@Volatile var terminalErrorReported = false
// 电话打断导致的暂停：通话结束前不允许手动恢复
@Volatile var wasCallInterrupted = false

// 输出文件、已写入的 PCM 字节数与计时
@Volatile var pcmFile: File? = null
@Volatile var fileOutputStream: FileOutputStream? = null
@Volatile var totalSize: Number = 0
@Volatile var startTime: Number = 0
@Volatile var pauseStartMs: Number = 0
@Volatile var pausedTotalMs: Number = 0

// start() 保存的参数
@Volatile var sampleRateValue: Number = 16000
@Volatile var channelsValue: Number = 1
@Volatile var bitsPerSampleValue: Number = 16
@Volatile var recordFormat = "wav"
var notificationNameValue = ""
var notificationTextValue = ""
var androidOutputScopeValue = "external"
var isolateSpeakerEnabled = false
var androidMixWithOthersEnabled = true
@Volatile var showNotificationEnabled = false

// 回调（录音线程同样会调用）
@Volatile var startCallback: (() -> Unit)? = null
@Volatile var stopCallback: ((result: StopRecordResult) -> Unit)? = null
@Volatile var frameCallback: ((frameBuffer: RecorderFrameData) -> Unit)? = null
@Volatile var errorCallback: ((error: RecorderFail) -> Unit)? = null
@Volatile var pauseCallback: (() -> Unit)? = null
@Volatile var resumeCallback: (() -> Unit)? = null

// 保活：WakeLock、WifiLock 与音频焦点
@Volatile var wakeLock: PowerManager.WakeLock? = null
@Volatile var wifiLock: WifiManager.WifiLock? = null
@Volatile var audioFocusRequest: AudioFocusRequest? = null

/**
 * 获取录音管理器（全局唯一）
 */
fun getRecorderManager(): IRecorderManager {
	// The instance is created on the first call and kept. RecordPhoneStateListener and the
	// watchdog reach the manager through recorderManagerInstance, so they do nothing until this
	// has run.
	if (recorderManagerInstance == null) {
		recorderManagerInstance = RecorderManager()
	}
	return recorderManagerInstance!!
}

fun isPermissionGranted(ctx: Context, permission: String): Boolean {
	// Checks the current process's pid and uid, so only a Context is needed, not an Activity.
	return ctx.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
}

/**
 * 检查麦克风权限
 */
fun checkPermission(): Boolean {
	val ctx = UTSAndroid.getAppContext()
	// With no app context set, the permission counts as not granted.
	if (ctx == null) return false
	return isPermissionGranted(ctx, Manifest.permission.RECORD_AUDIO)
}

/**
 * 通过 onError 上报错误；传入的 msg 优先于错误码对应的消息
 */
fun notifyError(code: Number, msg: String? = null) {
	val c = code.toInt()
	// 8010005 and 8010007 end a recording, so only the first of them reaches onError. For example,
	// after the watchdog reports 8010005, a later 8010007 is dropped. Other codes always pass.
	if (c == 8010005 || c == 8010007) {
		if (terminalErrorReported) return
		terminalErrorReported = true
	}
	val error = RecorderFailImpl(code)
	if (msg != null) error.errMsg = msg
	// With no onError callback registered, the error is dropped.
	errorCallback?.invoke(error)
}

fun getChannelConfig(channels: Number): Int {
	// Any value other than 2 gives mono; for example, 0 or 3 both select CHANNEL_IN_MONO.
	return if (channels.toInt() == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
}

fun getEncoding(bitsPerSample: Number): Int {
	// Only 8 selects 8-bit; any other value, for example 24, gives 16-bit.
	return if (bitsPerSample.toInt() == 8) AudioFormat.ENCODING_PCM_8BIT else AudioFormat.ENCODING_PCM_16BIT
}

/**
 * 录音文件目录：internal 为应用内部缓存目录，external 为外部缓存目录（不可用时退回内部）
 */
fun resolveOutputDir(ctx: Context): File {
	// Any scope other than "internal" counts as external. getExternalCacheDir returns null when
	// external storage is unavailable, and the internal cache is used then.
	val dir = if (androidOutputScopeValue == "internal") ctx.getCacheDir() else (ctx.getExternalCacheDir() ?: ctx.getCacheDir())
	dir.mkdirs()
	return dir
}

/**
 * 释放录音占用的全部资源（不触发 onStop）
 * @param joinThread 录音线程自身调用时为 false（不能等待自己）
 * @param deleteFile 删除仍在写入、未交付的录音文件
 */
fun releaseRecordResources(joinThread: Boolean, deleteFile: Boolean = true) {
	// These are cleared before the join so that the watchdog loop, and anything else polling
	// isRecording, stops.
	isRecording = false
	isPaused = false
	if (joinThread) {
		// Waits at most 1 s. A timeout or an interrupt is ignored and teardown carries on.
		try { recordingThread?.join(1000) } catch (ignored: Throwable) {}
	}
	recordingThread = null
	// The field is nulled before stop and release, so a later call to this function finds nothing
	// left to release.
	audioRecord?.let {
		audioRecord = null
		try { it.stop() } catch (ignored: Throwable) {}
		it.release()
	}
	fileOutputStream?.let {
		fileOutputStream = null
		try { it.close() } catch (ignored: Throwable) {}
		// With deleteFile false the closed file is kept and pcmFile still points to it. The
		// watchdog passes false after saveInterruptedAndStop.
		if (deleteFile) {
			pcmFile?.delete()
			pcmFile = null
		}
	}
	cancelRecordNotification()
	stopRecordService()
	// Each lock is released only if it is still held.
	wakeLock?.let { if (it.isHeld) it.release() }
	wakeLock = null
	wifiLock?.let { if (it.isHeld) it.release() }
	wifiLock = null
	abandonRecordAudioFocus()
	closeWs()
	stopDiagnosticTimer()
}

/**
 * 归还 start() 请求的音频焦点（仅 androidMixWithOthers=false 时请求过）
 */
fun abandonRecordAudioFocus() {
	val req = audioFocusRequest
	// Returns early when focus was never requested or has already been returned.
	if (req == null) return
	audioFocusRequest = null
	try {
		val am = UTSAndroid.getAppContext()?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
		am?.abandonAudioFocusRequest(req)
	} catch (ignored: Throwable) {}
}

/**
 * 由 16 位小端 PCM 样本计算分贝：20·log10(RMS)，满幅约 90 dB，静音为 0
 */
fun calculateDecibel(buffer: ArrayBuffer): Number {
	val view = Uint8Array(buffer)
	// Two bytes make one sample, and an odd trailing byte is ignored; for example, 641 bytes give
	// 320 samples.
	val count = view.length.toInt() / 2
	// An empty buffer returns 0 instead of dividing by zero.
	if (count == 0) return 0
	var sum = 0.0
	for (i in 0 until count) {
		// The high byte sits at the odd index. toShort restores the sign; for example, bytes 0x00
		// and 0x80 give -32768.
		val sample = ((view[i * 2 + 1].toInt() shl 8) or view[i * 2].toInt()).toShort().toDouble()
		sum += sample * sample
	}
	val rms = Math.sqrt(sum / count)
	// An RMS below 1 counts as silence, because its log would be negative. An RMS of 100 gives 40
	// dB, and 32767 gives about 90.3 dB.
	return if (rms < 1) 0 else 20 * Math.log10(rms)
}
