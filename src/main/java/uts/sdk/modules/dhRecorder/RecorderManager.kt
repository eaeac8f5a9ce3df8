/*
 * Drives one recording session at a time through shared module state. start() resets that state,
 * checks permission, opens a validated AudioRecord and a timestamped PCM file, takes wake and
 * Wi-Fi locks, optional audio focus and notification, fires onStart, then launches RecordRunnable
 * and a watchdog thread. stop() clears isRecording, joins the reader, closes device and stream,
 * subtracts paused time, optionally wraps the PCM in a 44-byte WAV header, reports through the
 * stop listener and tears down service, locks, WebSocket and timers. cancel() tears down without a
 * result; saveInterruptedAndStop() salvages written data after abnormal endings.
 */
package uts.sdk.modules.dhRecorder

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.and
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.shr
import io.dcloud.uts.times
import io.dcloud.uts.toString
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * 录音管理器（实现 IRecorderManager）
 */
class RecorderManager : IRecorderManager {
	override fun start(options: RecorderOptions) {
		try {
			// 重置所有状态（支持连续多次录音，防止上一次录音残留状态干扰）
			terminalErrorReported = false
			// firstFrameArrived and lastFrameTime are set by the reading thread on each non-empty
			// read, so clearing them marks the new session as having no audio yet.
			firstFrameArrived = false
			lastFrameTime = 0
			// Each start gets a new id, which is handed to the watchdog thread launched at the end
			// of start().
			recordSessionId += 1
			// 连续录音间重置重连状态（保证前次录音的重连计数不干扰）
			wsReconnectAttempts = 0
			wsDisconnectedAtMs = 0
			wsReconnectScheduled = false
			// 重置 JS 存活检测（保证前次录音的 JS 死亡状态不影响下次录音）
			lastJsAliveMs = 0
			// 首次录音时注册网络监听
			if (netCallbackRef == null) {
				try {
					val ctx = UTSAndroid.getAppContext()
					if (ctx != null) {
						val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
						if (cm != null) {
							val cb = NetAvailableCallback()
							cm.registerDefaultNetworkCallback(cb)
							netCallbackRef = cb
							console.log("[dh-recorder] 网络恢复监听已注册")
						}
					}
				} catch (e: Throwable) {
					netCallbackRef = null
					console.log("[dh-recorder] 网络监听注册失败，已降级为纯退避重连:", e)
				}
			}
			// 重置聚合缓冲（防止上一次录音残留数据）
			pendingItems = UTSArray<WsPayloadItem>()
			lastFrameCallbackTs = 0
			// 安全取消上一次残留的 flushScheduled（防止 handler 队列中有未消费的 Runnable）
			if (flushScheduled && flushRunnable != null && handlerRef != null) {
				try { handlerRef!!.removeCallbacks(flushRunnable!!) } catch (ignored: Throwable) {}
			}
			flushScheduled = false
			// 重置累计诊断计数
			cumWsMessageCount = 0
			cumDispatchSingle = 0
			cumDispatchBatchItems = 0
			cumDispatchBatchCalls = 0
			cumDroppedByCap = 0
			// 检查麦克风权限
			if (!checkPermission()) {
				notifyError(8010001)
				return
			}
			// 如果上一次录音还在运行，先停止（防御操作系统中断导致的 isRecording 残留状态）
			if (isRecording && audioRecord != null) {
				stop()
			}
			// 保存参数
			sampleRateValue = options.sampleRate ?: 16000
			channelsValue = options.numberOfChannels ?: 1
			bitsPerSampleValue = options.bitsPerSample ?: 16
			recordFormat = options.format ?: "wav"
			wsUrlValue = options.wsUrl ?: ""
			notificationNameValue = options.notificationName ?: ""
			notificationTextValue = options.notificationText ?: ""
			androidOutputScopeValue = options.androidOutputScope ?: "external"
			// Any scope other than the two accepted strings becomes external.
			if (androidOutputScopeValue != "internal" && androidOutputScopeValue != "external") {
				androidOutputScopeValue = "external"
			}
			// 隔离扬声器
			isolateSpeakerEnabled = options.isolateSpeaker ?: false
			// 混音默认开启
			androidMixWithOthersEnabled = options.mixWithOthers ?: true

			// 前台服务通知配置（默认禁用，需显式开启；未授权运行时权限则静默降级）
			showNotificationEnabled = false
			// The notification is enabled only for an explicit true that also passes the
			// permission check; otherwise a leftover notification is cancelled.
			if (options.showNotification == true) {
				val notifyCtx = UTSAndroid.getAppContext()
				if (notifyCtx != null && checkNotificationPermissionInternal(notifyCtx)) {
					showNotificationEnabled = true
				}
			}
			if (!showNotificationEnabled) {
				cancelRecordNotification()
			}
			// 启动前台录音Service（保活）
			startRecordService()

			// 建立 WebSocket 连接
			connectWs()
			startDiagnosticTimer()
			
			// 计算缓冲区大小
			val frameSize = options.frameSize ?: 640
			val channelConfig = getChannelConfig(channelsValue)
			val audioFormat = getEncoding(bitsPerSampleValue)
			
			val minBufferSize = AudioRecord.getMinBufferSize(
				sampleRateValue.toInt(),
				channelConfig.toInt(),
				audioFormat.toInt()
			)
			
			// Service, WebSocket and diagnostic timer are already running here, so each early
			// failure below calls releaseRecordResources(true) before reporting.
			if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
				// 停止已启动的 Service、WebSocket 与诊断定时器
				releaseRecordResources(true)
				notifyError(8010002)
				return
			}
			
			// Example: 16 kHz mono 16-bit with the default frameSize 640 asks for at least 1280
			// bytes; a larger minimum from getMinBufferSize wins.
			val bufferSize = Math.max(minBufferSize, (frameSize * 2)).toInt()
			
			// 创建AudioRecord
			// 选取音频源：
			// - isolateSpeaker=true 使用 VOICE_COMMUNICATION(7)
			// - 默认 MIC（1）
			val audioSource = if (isolateSpeakerEnabled) {
				MediaRecorder.AudioSource.VOICE_COMMUNICATION
			} else {
				MediaRecorder.AudioSource.MIC
			}
			
			// 创建AudioRecord
			val record = AudioRecord(
				audioSource,
				sampleRateValue.toInt(),
				channelConfig.toInt(),
				audioFormat.toInt(),
				bufferSize
			)
			
			// 检查AudioRecord初始化状态
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				record.release()
				releaseRecordResources(true)
				notifyError(8010002)
				return
			}
			// Stored only once STATE_INITIALIZED is confirmed; a record that fails the check is
			// released above.
			audioRecord = record
			
			// 准备文件输出目录
			val ctx = UTSAndroid.getAppContext()
			if (ctx == null) {
				// 释放已创建的录音资源
				releaseRecordResources(true)
				notifyError(8010002)
				return
			}
			val outputDir = resolveOutputDir(ctx)
			
			// 创建PCM文件（临时文件，用于保存原始录音数据）
			val timestamp = Date.now().toString(10)
			// The name carries the Date.now() millisecond value; convertToWav later writes the
			// .wav file next to it.
			pcmFile = File(outputDir, "dh_record_${timestamp}.pcm")
			fileOutputStream = FileOutputStream(pcmFile!!)
			// totalSize counts bytes the reading thread writes and later becomes the WAV data
			// length.
			totalSize = 0
			isRecording = true
			isPaused = false
			// Duration is later computed as now minus startTime minus pausedTotalMs, with any open
			// pause from pauseStartMs added first.
			startTime = Date.now()
			pausedTotalMs = 0
			pauseStartMs = 0
			// Set before the thread starts, since RecordRunnable reads recordFrameSize once when
			// run begins.
			recordFrameSize = frameSize.toInt()
			
			// 启动录音
			record.startRecording()
			
			// 检查录音是否成功启动
			if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				// 录音启动失败（可能被其他应用占用），需要清理资源
				releaseRecordResources(true)
				notifyError(8010003, "麦克风可能被其他应用占用")
				return
			}
			
			// 录音启动成功，设置保活机制和事件监听
			// 保持 CPU 运行：WakeLock
			try {
				val wlCtx = UTSAndroid.getAppContext()
				if (wlCtx != null) {
					val pm = wlCtx.getSystemService(Context.POWER_SERVICE) as PowerManager?
					if (pm != null) {
						val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dh-recorder:RecordingWakeLock")
						// Non-reference-counted, so the single release in stop() frees it however
						// often acquire ran; the 24-hour timeout bounds a lock that is never
						// released.
						wl.setReferenceCounted(false)
						wl.acquire(24 * 60 * 60 * 1000L)  // 最多 24 小时（防异常兜底）
						wakeLock = wl
					}
				}
			} catch (e: Throwable) {
				console.log("获取WakeLock失败:", e)
			}
			
			// 防网络省电：WifiLock
			try {
				val wifiCtx = UTSAndroid.getAppContext()
				if (wifiCtx != null) {
					val wm = wifiCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager?
					if (wm != null) {
						val wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "dh-recorder:WifiLock")
						// Also non-reference-counted, so one release frees it.
						wl.setReferenceCounted(false)
						wl.acquire()
						wifiLock = wl
					}
				}
			} catch (e: Throwable) {
				console.log("获取WifiLock失败:", e)
			}
			
			// 尝试注册电话状态监听（仅 READ_PHONE_STATE 已授权时生效，未授权静默跳过）
			tryRegisterPhoneStateListener()
			
			// 混音策略：
			// - androidMixWithOthers=true（默认） 完全不请求音频焦点，与后台/其它应用共存
			// - androidMixWithOthers=false 请求 AUDIOFOCUS_GAIN
			audioFocusRequest = null
			// Focus is requested only when mixing is disabled and the API level is 26 or higher;
			// otherwise audioFocusRequest stays null.
			if (!androidMixWithOthersEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				try {
					val focusCtx = UTSAndroid.getAppContext()
					if (focusCtx != null) {
						val am = focusCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
						if (am != null) {
							val reqObj = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build()
							audioFocusRequest = reqObj
							am.requestAudioFocus(reqObj)
						}
					}
				} catch (e: Throwable) {
					console.log("请求音频焦点失败:", e)
				}
			}
			
			// 显示通知
			if (showNotificationEnabled) {
				val notifyCtx = UTSAndroid.getAppContext()
				if (notifyCtx != null) {
					// Empty configured values fall back to the app name and a fixed text.
					val notificationName = if (notificationNameValue.length > 0) notificationNameValue else resolveAppName(notifyCtx)
					val notificationText = if (notificationTextValue.length > 0) notificationTextValue else "正在录音中,不要关闭应用"
					showRecordNotification(notificationName, notificationText)
				}
			}
			
			// 录音真正开始 → 触发 onStart
			startCallback?.invoke()
			// 启动录音线程
			val readBufferSize = (recordFrameSize * 2).toInt()
			// onStart has already fired at this point; the thread's buffer matches the per-read
			// byte count of recordFrameSize*2.
			recordingThread = Thread(RecordRunnable(readBufferSize, fileOutputStream))
			recordingThread!!.start()
			// 启动独立 watchdog 线程
			Thread(RecordWatchdogRunnable(recordSessionId)).start()
		} catch (error: Throwable) {
			// 异常时清理资源
			releaseRecordResources(true)
			// Any throw during setup releases everything started so far and reports 8010003.
			notifyError(8010003)
		}
	}
	
	override fun stop() {
		// isRecording=false 让录音线程退出；先 join 等线程把残留数据写入文件，
		// 再计算时长和文件大小
		if (!isRecording) return
		isRecording = false
		isPaused = false
		try {
			// 等待录音线程结束（最多1秒）
			recordingThread?.join(1000)
			recordingThread = null

			audioRecord?.let {
				it.stop()
				it.release()
				audioRecord = null
			}
			fileOutputStream?.let {
				it.close()
				fileOutputStream = null
			}
			// 累计最终暂停段时长（stop 在 paused 中调用时需补算）
			if (pauseStartMs > 0) {
				pausedTotalMs += (Date.now() - pauseStartMs)
				pauseStartMs = 0
			}
			// 计算录音时长（毫秒，扣除暂停/被打断时段）
			val duration = (Date.now() - startTime - pausedTotalMs).toInt()
			var filePath = ""
			var fileSize: Number = totalSize
			// Any format other than wav keeps the raw PCM file, and fileSize stays totalSize.
			if (recordFormat == "wav" && pcmFile != null) {
				// 转换为WAV文件
				val wavFile = convertToWav(pcmFile!!, totalSize)
				if (wavFile != null) {
					filePath = "file://${wavFile.getAbsolutePath()}"
					// For WAV the reported size is the file length, normally totalSize plus the
					// 44-byte header.
					fileSize = wavFile.length().toInt()
				} else {
					// 转换失败按停止失败上报（8010004），不以空路径回调成功
					throw IOException("转换WAV失败")
				}
			} else if (pcmFile != null) {
				// PCM格式，直接使用pcm文件
				filePath = "file://${pcmFile!!.getAbsolutePath()}"
			}
			// 触发stop回调
			stopCallback?.invoke(StopRecordResult(
				success = true,
				tempFilePath = filePath,
				duration = duration,
				fileSize = fileSize,
				interrupted = false
			))
			cancelRecordNotification()
		} catch (error: Throwable) {
			// Any failure here, including the WAV conversion error, skips the stop listener and
			// reports 8010004; the teardown below still runs.
			console.log("停止录音失败:", error)
			cancelRecordNotification()
			notifyError(8010004)
		}
		// 停止录音Service
		stopRecordService()
		
		// 释放 WakeLock
		if (wakeLock != null) {
			try {
				// Release errors are swallowed and the field is cleared either way.
				if (wakeLock!!.isHeld) wakeLock!!.release()
			} catch (e: Throwable) {
			}
			wakeLock = null
		}
		// 释放 WifiLock
		if (wifiLock != null) {
			try {
				if (wifiLock!!.isHeld) wifiLock!!.release()
			} catch (e: Throwable) {
			}
			wifiLock = null
		}
		// 关闭 WebSocket 连接
		closeWs()
		stopDiagnosticTimer()
		// 停止聚合缓冲 flush 定时器
		if (flushScheduled && flushRunnable != null && handlerRef != null) {
			try { handlerRef!!.removeCallbacks(flushRunnable!!) } catch (ignored: Throwable) {}
		}
		flushScheduled = false
		pendingItems = UTSArray<WsPayloadItem>()
	}
	
	override fun pause() {
		// Pause only acts on an active, unpaused session; the reader then discards chunks while
		// isRecording stays true.
		if (isRecording && !isPaused) {
			isPaused = true
			// 暂停开始时刻，resume 累计暂停时长用
			if (pauseStartMs <= 0) pauseStartMs = Date.now()

			// 录音线程会检测isPaused状态，跳过数据写入
			pauseCallback?.invoke()
		}
	}
	
	/**
	 * Resume requires an active paused session that was not paused by a call interruption; it
	 * folds the pause into pausedTotalMs before clearing isPaused.
	 */
	override fun resume() {
		// 电话打断导致的暂停（wasCallInterrupted=true）不允许手动恢复
		if (isRecording && isPaused && !wasCallInterrupted) {
			// 累计本段暂停时长
			if (pauseStartMs > 0) {
				// Example: paused at 20000 ms and resumed at 24500 ms adds 4500 ms.
				pausedTotalMs += (Date.now() - pauseStartMs)
				pauseStartMs = 0
			}
			isPaused = false
			resumeCallback?.invoke()
		}
	}
	
	override fun cancel() {
		// Does nothing unless recording; ws is set to null before the socket is cancelled, and the
		// stop listener is not called.
		if (isRecording) {
			// 取消录音时跳过 stopCallback（isRecording 置 false 让录音线程自然退出）
			isRecording = false
			isPaused = false
			// 直接取消 ws 连接
			ws?.let { w ->
				ws = null
				wsOpen = false
				wsStartSent = false
				try { w.cancel() } catch (ignored: Throwable) {}
			}
			// 统一释放录音资源（不触发 stopCallback）
			try {
				releaseRecordResources(true)
			} catch (error: Throwable) {
				console.log("取消录音失败:", error)
				cancelRecordNotification()
			}
		}
	}
	
	/**
	 * Each event holds one listener: on replaces it, and off clears it only when handed the same
	 * function reference.
	 */
	override fun onStart(callback: () -> Unit) {
		startCallback = callback
	}
	
	override fun offStart(callback: () -> Unit) {
		if (startCallback == callback) {
			startCallback = null
		}
	}
	
	override fun onStop(callback: (result: StopRecordResult) -> Unit) {
		stopCallback = callback
	}
	
	override fun offStop(callback: (result: StopRecordResult) -> Unit) {
		if (stopCallback == callback) {
			stopCallback = null
		}
	}
	
	override fun onFrameRecorded(callback: (frameBuffer: RecorderFrameData) -> Unit) {
		frameCallback = callback
	}
	
	override fun offFrameRecorded(callback: (frameBuffer: RecorderFrameData) -> Unit) {
		if (frameCallback == callback) {
			frameCallback = null
		}
	}
	
	override fun onError(callback: (error: RecorderFail) -> Unit) {
		errorCallback = callback
	}
	
	override fun offError(callback: (error: RecorderFail) -> Unit) {
		if (errorCallback == callback) {
			errorCallback = null
		}
	}
	
	override fun onPause(callback: () -> Unit) {
		pauseCallback = callback
	}
	
	override fun offPause(callback: () -> Unit) {
		if (pauseCallback == callback) {
			pauseCallback = null
		}
	}
	
	override fun onResume(callback: () -> Unit) {
		resumeCallback = callback
	}
	
	override fun offResume(callback: () -> Unit) {
		if (resumeCallback == callback) {
			resumeCallback = null
		}
	}
	
	/**
	 * 将PCM文件转换为WAV文件
	 */
	private fun convertToWav(pcmFile: File, pcmSize: Number): File? {
		// Returns null on any failure, including a PCM file with no parent directory; the PCM file
		// is deleted only after the WAV is fully written.
		return try {
			val parentFile = pcmFile.getParentFile()
			if (parentFile == null) return null
			val wavFile = File(parentFile, pcmFile.getName().replace(".pcm", ".wav"))
			// use() closes both streams on the failure path too
			FileOutputStream(wavFile).use { fos ->
				// 写入WAV头（44字节）
				writeWavHeader(fos, pcmSize)
				// 读取PCM文件数据并写入WAV
				FileInputStream(pcmFile).use { fis ->
					val buffer = ByteArray(4096)
					// Copies in 4096-byte chunks until read returns 0 or -1.
					var read = fis.read(buffer)
					while (read > 0) {
						fos.write(buffer, 0, read)
						read = fis.read(buffer)
					}
				}
			}
			// 删除临时PCM文件
			pcmFile.delete()
			wavFile
		} catch (error: Throwable) {
			console.log("转换WAV失败:", error)
			null
		}
	}
	
	/**
	 * 写入WAV文件头
	 */
	private fun writeWavHeader(fos: FileOutputStream, pcmSize: Number) {
		val sampleRate = sampleRateValue.toInt()
		val channels = channelsValue.toInt()
		val bitsPerSample = bitsPerSampleValue.toInt()
		// Example: 16000 Hz, one channel and 16 bits give byteRate 32000 and blockAlign 2.
		val byteRate = sampleRate * channels * (bitsPerSample / 8)
		val blockAlign = (channels * bitsPerSample) / 8
		val subchunk2Size = pcmSize
		// The RIFF size covers everything after its own 8 bytes, 36 header bytes plus the data, so
		// 1280 data bytes give 1316.
		val chunkSize = subchunk2Size + 36
		val header = ByteArray(44)
		// RIFF header
		header[0] = 'R'.code.toByte()
		header[1] = 'I'.code.toByte()
		header[2] = 'F'.code.toByte()
		header[3] = 'F'.code.toByte()
		// ChunkSize
		header[4] = (chunkSize and 0xff).toByte()
		header[5] = ((chunkSize shr 8) and 0xff).toByte()
		header[6] = ((chunkSize shr 16) and 0xff).toByte()
		header[7] = ((chunkSize shr 24) and 0xff).toByte()
		// WAVE
		header[8] = 'W'.code.toByte()
		header[9] = 'A'.code.toByte()
		header[10] = 'V'.code.toByte()
		header[11] = 'E'.code.toByte()
		// fmt subchunk
		header[12] = 'f'.code.toByte()
		header[13] = 'm'.code.toByte()
		header[14] = 't'.code.toByte()
		header[15] = ' '.code.toByte()
		// Subchunk1Size (16 for PCM)
		header[16] = 16.toByte()
		header[17] = 0.toByte()
		header[18] = 0.toByte()
		header[19] = 0.toByte()
		// AudioFormat (1 = PCM)
		header[20] = 1.toByte()
		header[21] = 0.toByte()
		// NumChannels
		header[22] = channels.toByte()
		header[23] = 0.toByte()
		// SampleRate
		header[24] = (sampleRate and 0xff).toByte()
		header[25] = ((sampleRate shr 8) and 0xff).toByte()
		header[26] = ((sampleRate shr 16) and 0xff).toByte()
		header[27] = ((sampleRate shr 24) and 0xff).toByte()
		// ByteRate
		header[28] = (byteRate and 0xff).toByte()
		header[29] = ((byteRate shr 8) and 0xff).toByte()
		header[30] = ((byteRate shr 16) and 0xff).toByte()
		header[31] = ((byteRate shr 24) and 0xff).toByte()
		// BlockAlign
		header[32] = blockAlign.toByte()
		header[33] = 0.toByte()
		// BitsPerSample
		header[34] = bitsPerSample.toByte()
		header[35] = 0.toByte()
		// data subchunk
		header[36] = 'd'.code.toByte()
		header[37] = 'a'.code.toByte()
		header[38] = 't'.code.toByte()
		header[39] = 'a'.code.toByte()
		// Subchunk2Size
		header[40] = (subchunk2Size and 0xff).toByte()
		header[41] = ((subchunk2Size shr 8) and 0xff).toByte()
		header[42] = ((subchunk2Size shr 16) and 0xff).toByte()
		header[43] = ((subchunk2Size shr 24) and 0xff).toByte()
		fos.write(header)
	}
	
	/**
	 * 录音过程中程序被系统中断时的兜底方法
	 */
	fun saveInterruptedAndStop() {
		// Acts only when a stop listener is registered; it stops but does not release audioRecord,
		// closes the stream, and leaves isRecording and other resources to the caller.
		if (stopCallback != null) {
			try {
				// 停止录音设备
				audioRecord?.let {
					try {
						it.stop()
					} catch (e: Throwable) {
					}
				}
				// 关闭文件流
				fileOutputStream?.let {
					try {
						it.close()
					} catch (e: Throwable) {
					}
					fileOutputStream = null
				}
				// 如果有录音数据，返回保存的文件
				if (totalSize > 0) {
					// 同 stop() 口径：扣除未 resume 也未 stop 的暂停时长
					if (pauseStartMs > 0) {
						pausedTotalMs += (Date.now() - pauseStartMs)
						pauseStartMs = 0
					}
					val duration = (Date.now() - startTime - pausedTotalMs).toInt()
					var filePath = ""
					var fileSize: Number = totalSize
					
					if (recordFormat == "wav" && pcmFile != null) {
						val wavFile = convertToWav(pcmFile!!, totalSize)
						if (wavFile != null) {
							filePath = "file://${wavFile.getAbsolutePath()}"
							fileSize = wavFile.length().toInt()
							// pcmFile is cleared only once a file is handed over; a failed
							// conversion leaves it set and filePath empty.
							pcmFile = null // 标记已处理
						}
					} else if (pcmFile != null) {
						filePath = "file://${pcmFile!!.getAbsolutePath()}"
						pcmFile = null
					}
					// With no data, a failed conversion or no file, nothing is reported through
					// the listener.
					if (filePath.length > 0) {
						stopCallback?.invoke(StopRecordResult(
							success = true,
							tempFilePath = filePath,
							duration = duration,
							fileSize = fileSize,
							interrupted = true
						))
					}
				}
			} catch (error: Throwable) {
				// Failures are only logged; no error code is reported from here.
				console.log("保存中断录音失败:", error)
			}
		}
	}
}
