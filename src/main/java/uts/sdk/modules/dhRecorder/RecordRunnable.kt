/*
 * Reads PCM from the shared audioRecord on a background thread, recordFrameSize*2 bytes per call,
 * until isRecording turns false. Each non-empty chunk is trimmed to an even length, copied out of
 * the direct buffer, sent over the WebSocket, appended to the output stream and, at a throttled
 * rate, passed to the frame callback with a decibel value. Chunks read while paused are dropped.
 * Long silence, negative reads and escaping exceptions each end the session through notifyError,
 * saveInterruptedAndStop and releaseRecordResources.
 */
package uts.sdk.modules.dhRecorder

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Date
import io.dcloud.uts.Uint8Array
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 录音线程 Runnable
 */
class RecordRunnable(bufferSize: Int, var outputStream: FileOutputStream?) : Runnable {
	/**
	 * Sized by the caller; start() passes recordFrameSize*2, the same byte count each read
	 * requests.
	 */
	lateinit var buffer: ByteBuffer
	var consecutiveZeroCount = 0  // 连续零数据计数
	
	init {
		// 每次构造时分配新的 ByteBuffer
		buffer = ByteBuffer.allocateDirect(bufferSize)
		buffer.order(ByteOrder.LITTLE_ENDIAN)
	}
	
	override fun run() {
		// Shared fields are captured once, so later reassignment of audioRecord or outputStream
		// does not change what this loop reads from or writes to.
		val recorder = audioRecord
		val frameSize = recordFrameSize
		val out = outputStream
		if (recorder == null) {
			return
		}
		while (isRecording) {
			if (isPaused) {
				// 暂停时只读取数据但不写入文件
				consecutiveZeroCount = 0  // 暂停时重置计数
				// 读取并丢弃数据
				buffer.clear()
				recorder.read(buffer, (frameSize * 2).toInt())
				// 注意：这里不更新totalSize
				buffer.clear()
				continue
			}
			try {
				buffer.clear()
				val readSize = (frameSize * 2).toInt()
				val bytesRead = recorder.read(buffer, readSize)
				when {
					bytesRead > 0 -> {
						consecutiveZeroCount = 0  // 重置计数器
						// 标记首帧到达并更新 lastFrameTime
						firstFrameArrived = true
						lastFrameTime = Date.now()
						// 统一处理：写入文件 + 回调 + 重置buffer
						try {
							// 确保只处理偶数字节
							val validBytes = if (bytesRead % 2 != 0) bytesRead - 1 else bytesRead
							
							// 先把 buffer 保存下来，避免 clear() 后数据丢失
							buffer.position(0)
							// Position and limit are set explicitly before copying; a 641-byte
							// read copies 640 bytes and drops the last one.
							buffer.limit(validBytes)
							
							val byteArray = ByteArray(validBytes)
							buffer.get(byteArray, 0, validBytes)
							// 推流诊断：累计帧数 + 字节数
							diagFrameCount++
							diagFrameBytes += validBytes
							// 推送二进制帧到 WebSocket
							sendWsBinaryFromByteArray(byteArray, validBytes)
							
							// 1. 写入文件
							out?.let {
								it.write(byteArray, 0, validBytes)
								totalSize += validBytes
							}
							
							// 2. 触发帧回调（按 FRAME_CALLBACK_MIN_INTERVAL_MS 节流）
							frameCallback?.let { cb ->
								val curTs = Date.now()
								if (curTs - lastFrameCallbackTs >= FRAME_CALLBACK_MIN_INTERVAL_MS) {
									lastFrameCallbackTs = curTs
									val frameBuffer = ArrayBuffer(validBytes)
									val frameView = Uint8Array(frameBuffer)
									for (i in 0 until validBytes) {
										frameView[i] = byteArray[i].toInt() and 0xFF
									}
									val decibel = calculateDecibel(frameBuffer)
									cb(RecorderFrameData(
										frameData = "",
										isLastFrame = false,
										decibel = decibel
									))
								}
							}
							
							// 3. 清空buffer，准备下次读取
							buffer.clear()
							continue
						} catch (ex: Throwable) {
							// Only an IOException while still recording reaches the outer catch;
							// any other failure drops this chunk and keeps looping.
							console.log("处理数据异常:", ex)
							// 录音中写文件失败（磁盘满、流已关闭）：交给外层按 8010007 结束录音并保存已写入部分
							if (ex is IOException && isRecording) throw ex
							buffer.clear()
							continue
						}
					}
					// The positive branch always continues, so the 5 ms sleep after the when block
					// follows only zero reads; 600 of them span roughly three seconds plus read
					// time.
					bytesRead == 0 -> {
						// 读取0字节，计数累加
						consecutiveZeroCount += 1
						// 累计超过600次（约3秒）无数据，判断为异常中断
						if (consecutiveZeroCount > 600) {
							notifyError(8010005, "录音被中断：超过3秒无音频数据，麦克风可能被占用")
							recorderManagerInstance?.saveInterruptedAndStop()
							// 录音异常中断后释放剩余资源
							releaseRecordResources(false, false)
							return
						}
					}
					else -> {
						// 负值（可能是ERROR或ERROR_INVALID_OPERATION等）
						notifyError(8010005, "录音被系统中断（麦克风读取错误）")
						recorderManagerInstance?.saveInterruptedAndStop()
						// 系统中断路径同样需要清理全部资源
						releaseRecordResources(false, false)
						return
					}
				}
			} catch (error: Throwable) {
				console.log("录音线程异常:", error)
				notifyError(8010007, "录音数据处理异常")
				recorderManagerInstance?.saveInterruptedAndStop()
				// 异常中断路径同样需要清理全部资源
				releaseRecordResources(false, false)
				return
			}
			// 读取到 0 字节时 sleep 5ms 再重试
			try { Thread.sleep(5) } catch (_: Throwable) {}
		}
	}
}
