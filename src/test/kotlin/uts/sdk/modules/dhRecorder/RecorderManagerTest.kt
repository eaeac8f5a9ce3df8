/*
 * Drives the recorder manager under Robolectric. The Microphone source feeds AudioRecord a sine
 * tone paced like a real microphone, so recordings run on their own thread in real time and tests
 * wait with sleeps. Callbacks are collected in thread-safe lists because they can fire off the
 * test thread. Besides callbacks, tests read the module's top-level state (totalSize, pcmFile,
 * audioRecord, isRecording, isPaused, wifiLock, fileOutputStream) and shadows for services, wake
 * locks, notifications and telephony. tearDown cancels any recording and resets the module's
 * globals, so each test starts idle.
 */
package uts.sdk.modules.dhRecorder

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import stubs.microphone.Microphone

@RunWith(RobolectricTestRunner::class)
class RecorderManagerTest {
	private lateinit var app: Application
	private val recorder = getRecorderManager()
	/**
	 * Copy-on-write lists let the recording thread add entries while the test reads them.
	 */
	private val events = CopyOnWriteArrayList<String>()
	private val stops = CopyOnWriteArrayList<StopRecordResult>()
	private val errors = CopyOnWriteArrayList<RecorderFail>()

	@Before
	fun setUp() {
		app = RuntimeEnvironment.getApplication()
		UTSAndroid.setAppContext(app)
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
		Microphone.install()
		recorder.onStart { events.add("start") }
		recorder.onPause { events.add("pause") }
		recorder.onResume { events.add("resume") }
		recorder.onStop { stops.add(it) }
		recorder.onError { errors.add(it) }
	}

	@After
	fun tearDown() {
		Microphone.stalled = false
		// cancel ends a recording without onStop. The assignments after it clear globals that a
		// test may have set: the frame callback, the phone-state listener and the
		// call-interruption flag.
		recorder.cancel()
		frameCallback = null
		phoneStateListenerRef = null
		wasCallInterrupted = false
	}

	private fun record(options: RecorderOptions): Pair<StopRecordResult, File> {
		recorder.start(options)
		Thread.sleep(300)
		recorder.stop()
		val result = stops.single()
		return Pair(result, File(result.tempFilePath.removePrefix("file://")))
	}

	/**
	 * Waits up to 9 s for a stop the recorder makes on its own, then 100 ms more so anything
	 * reported after onStop has landed.
	 */
	private fun awaitStop() {
		val deadline = System.currentTimeMillis() + 9000
		while (stops.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
		Thread.sleep(100)
	}

	@Test
	fun startThenStopGivesWavWithHeaderOfTheParameters() {
		// At 8000 Hz, 2 channels and 16 bits, the byte rate is 8000 × 2 × 2 = 32000 and a block is
		// 4 bytes. The "internal" scope puts the file in cacheDir.
		val (result, file) = record(RecorderOptions(sampleRate = 8000, numberOfChannels = 2, androidOutputScope = "internal"))
		assertEquals(listOf("start"), events)
		assertEquals(app.cacheDir, file.parentFile)
		assertTrue(result.tempFilePath.startsWith("file://") && file.name.endsWith(".wav"))
		val bytes = file.readBytes()
		val h = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
		// A 44-byte WAV header: "RIFF" at 0, "WAVEfmt " at 8 and "data" at 36. The field at 4
		// holds the file size minus 8, and the field at 40 holds the data length, which is the
		// size minus 44.
		assertEquals(listOf("RIFF", "WAVEfmt ", "data"), listOf(String(bytes, 0, 4), String(bytes, 8, 8), String(bytes, 36, 4)))
		assertEquals(bytes.size - 8, h.getInt(4))
		// Format tag 1 is integer PCM in WAV, followed by the channel count.
		assertEquals(listOf(1, 2), listOf(h.getShort(20).toInt(), h.getShort(22).toInt()))
		assertEquals(listOf(8000, 32000), listOf(h.getInt(24), h.getInt(28)))
		assertEquals(listOf(4, 16), listOf(h.getShort(32).toInt(), h.getShort(34).toInt()))
		assertTrue(h.getInt(40) > 0 && h.getInt(40) == bytes.size - 44)
		assertEquals(bytes.size, result.fileSize.toInt())
		// For a 300 ms recording, a duration between 250 and 2000 ms allows for thread start-up
		// and scheduling.
		assertTrue(result.success && !result.interrupted && result.duration.toInt() in 250..2000)
	}

	@Test
	fun pcmFormatKeepsThePcmFileInTheExternalFolder() {
		val (result, file) = record(RecorderOptions(format = "pcm"))
		// With no scope given, the pcm file goes to externalCacheDir.
		assertEquals(app.externalCacheDir, file.parentFile)
		assertTrue(file.name.endsWith(".pcm") && file.length() > 0)
		assertEquals(file.length(), result.fileSize.toLong())
	}

	@Test
	fun nothingReachesTheFileOrTheFrameCallbackWhilePaused() {
		val frames = CopyOnWriteArrayList<RecorderFrameData>()
		recorder.onFrameRecorded { frames.add(it) }
		val began = System.currentTimeMillis()
		recorder.start(RecorderOptions())
		Thread.sleep(300)
		recorder.pause()
		Thread.sleep(100)
		// Snapshots are taken after a 100 ms grace, so a read already in flight when pause() was
		// called has finished.
		val size = totalSize.toInt()
		val count = frames.size
		Thread.sleep(300)
		assertEquals(size, totalSize.toInt())
		assertEquals(count, frames.size)
		recorder.resume()
		Thread.sleep(200)
		recorder.stop()
		assertTrue(totalSize.toInt() > size && frames.size > count)
		assertEquals(listOf("start", "pause", "resume"), events)
		// 400 ms were paused
		assertTrue(stops.single().duration.toLong() <= System.currentTimeMillis() - began - 390)
	}

	@Test
	fun cancelGivesNoStopAndFreesTheRecording() {
		recorder.start(RecorderOptions())
		Thread.sleep(200)
		// Captured before cancel, because cancel deletes the file and clears the state.
		val file = pcmFile!!
		recorder.cancel()
		Thread.sleep(100)
		assertTrue(stops.isEmpty())
		assertFalse(isRecording || file.exists())
		assertNull(audioRecord)
		// Cancel also releases the wake lock and stops RecordService.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
		assertEquals(RecordService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
	}

	@Test
	fun frameDecibelsFollowTheToneLevelAtMostOncePerInterval() {
		val decibels = CopyOnWriteArrayList<Double>()
		recorder.onFrameRecorded { decibels.add(it.decibel.toDouble()) }
		// By the same RMS-to-decibel rule as the comment below, level 0.01 gives 0.01 × 32767 / √2
		// ≈ 231.7, about 47.3 dB.
		Microphone.level = 0.01
		val began = System.currentTimeMillis()
		recorder.start(RecorderOptions())
		Thread.sleep(400)
		val quiet = decibels.last()
		Microphone.level = 0.5
		Thread.sleep(400)
		recorder.stop()
		val elapsed = System.currentTimeMillis() - began
		// RMS of a sine at half of full scale: 0.5 * 32767 / sqrt(2), about 81.3 dB
		assertEquals(81.3, decibels.last(), 0.5)
		assertEquals(47.3, quiet, 0.5)
		// At most one frame callback per FRAME_CALLBACK_MIN_INTERVAL_MS; the +1 allows one at the
		// very start.
		assertTrue(decibels.size <= elapsed / FRAME_CALLBACK_MIN_INTERVAL_MS + 1)
	}

	@Test
	fun noPermissionGives8010001() {
		// With the permission denied, start fails synchronously: exactly one error and no start
		// event.
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
		recorder.start(RecorderOptions())
		val error = errors.single()
		assertEquals(listOf<Any>(8010001, "dh-recorder", "未授予麦克风权限"), listOf(error.errCode, error.errSubject, error.errMsg))
		assertTrue(events.isEmpty() && !isRecording)
	}

	@Test
	fun unsupportedBitDepthGives8010002AndStopsTheServiceItStarted() {
		// Robolectric's AudioRecord reports ERROR_BAD_VALUE as the minimum buffer for 8-bit PCM.
		recorder.start(RecorderOptions(bitsPerSample = 8))
		// The service started before the failure must be stopped again, so a failed start leaves
		// none running.
		assertEquals(8010002, errors.single().errCode)
		assertEquals(RecordService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
		assertEquals(RecordService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
	}

	@Test
	fun aFailedWriteEndsIn8010007AndKeepsWhatWasWritten() {
		recorder.start(RecorderOptions())
		Thread.sleep(300)
		// Closing the stream under the recording thread makes its next write fail. The recorder
		// must end with an interrupted stop whose file is larger than a bare 44-byte WAV header.
		fileOutputStream!!.close()
		Thread.sleep(300)
		assertEquals(8010007, errors.single().errCode)
		assertTrue(stops.single().interrupted && stops.single().fileSize.toInt() > 44)
		assertFalse(isRecording)
	}

	@Test
	fun aWavConversionThatFailsGives8010004AndNoSuccessfulStop() {
		recorder.start(RecorderOptions())
		Thread.sleep(300)
		// With the PCM gone, the WAV conversion in stop fails. That gives 8010004 and no onStop at
		// all.
		pcmFile!!.delete()
		recorder.stop()
		assertEquals(8010004, errors.single().errCode)
		assertTrue(stops.isEmpty())
	}

	@Test
	fun microphoneGivingNoDataEndsIn8010005AndAnInterruptedStop() {
		recorder.start(RecorderOptions())
		Thread.sleep(300)
		// Silent reads return 0 bytes. Per the expected message, the recorder ends itself after
		// more than 3 s without data, which is why awaitStop allows up to 9 s.
		Microphone.silent = true
		awaitStop()
		assertEquals(listOf<Any>(8010005, "录音被中断：超过3秒无音频数据，麦克风可能被占用"), listOf(errors.single().errCode, errors.single().errMsg))
		val result = stops.single()
		assertTrue(result.interrupted && result.fileSize.toInt() > 44)
		assertTrue(!isRecording && audioRecord == null)
	}

	@Test
	fun watchdogEndsARecordingWhoseReadsHang() {
		recorder.start(RecorderOptions())
		Thread.sleep(300)
		// Stalled reads never return, so only a check running apart from the reading thread can
		// end the recording. It reports the same 8010005.
		Microphone.stalled = true
		awaitStop()
		assertEquals(8010005, errors.single().errCode)
		assertTrue(stops.single().interrupted && audioRecord == null)
		// The hung read returns, and its thread ends before the next test starts.
		Microphone.stalled = false
		Thread.sleep(200)
	}

	@Test
	fun eachOffRemovesItsCallback() {
		val calls = CopyOnWriteArrayList<Any>()
		val none: () -> Unit = { calls.add("called") }
		val one: (Any) -> Unit = { calls.add(it) }
		// Each off, given the same function reference, removes that listener. The full start,
		// pause, resume and stop cycle, followed by a start refused for permission, must then
		// reach none of them, onError included.
		recorder.onStart(none); recorder.offStart(none)
		recorder.onPause(none); recorder.offPause(none)
		recorder.onResume(none); recorder.offResume(none)
		recorder.onStop(one); recorder.offStop(one)
		recorder.onFrameRecorded(one); recorder.offFrameRecorded(one)
		recorder.onError(one); recorder.offError(one)
		recorder.start(RecorderOptions())
		Thread.sleep(200)
		recorder.pause()
		recorder.resume()
		recorder.stop()
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
		recorder.start(RecorderOptions())
		assertTrue(calls.isEmpty())
	}

	@Test
	fun serviceAndLocksLastFromStartToStop() {
		recorder.start(RecorderOptions())
		// Starting launches RecordService and takes a wake lock and a Wi-Fi lock; stop stops the
		// service and releases both locks.
		assertEquals(RecordService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
		val wifi = wifiLock!!
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld && wifi.isHeld)
		recorder.stop()
		assertEquals(RecordService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld || wifi.isHeld)
	}

	@Test
	fun notificationOnlyWhenAskedForAndAllowed() {
		val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
		fun shown() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }
		// A notification needs both showNotification and the POST_NOTIFICATIONS grant. The option
		// without the grant shows none, and the grant without the option shows none. With both,
		// the defaults are the app's label and a fixed text.
		recorder.start(RecorderOptions(showNotification = true))
		assertEquals(0, nm.size())
		recorder.stop()
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
		recorder.start(RecorderOptions())
		assertEquals(0, nm.size())
		recorder.stop()
		recorder.start(RecorderOptions(showNotification = true))
		assertEquals(listOf(app.applicationInfo.loadLabel(app.packageManager).toString() to "正在录音中,不要关闭应用"), shown())
		recorder.stop()
		// Stopping removes the notification.
		assertEquals(0, nm.size())
		recorder.start(RecorderOptions(showNotification = true, notificationName = "会议", notificationText = "录音中"))
		assertEquals(listOf("会议" to "录音中"), shown())
		// the service runs in the foreground with that notification
		val service = Robolectric.buildService(RecordService::class.java, Intent(app, RecordService::class.java)).create().startCommand(0, 1).get()
		assertEquals(nm.getNotification(RECORD_NOTIFICATION_ID), shadowOf(service).lastForegroundNotification)
	}

	@Test
	fun aCallPausesTheRecordingAndItsEndResumesIt() {
		// With READ_PHONE_STATE granted, the recorder can watch calls. Idling the main looper runs
		// anything posted there at start before the call state changes.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
		recorder.start(RecorderOptions())
		shadowOf(Looper.getMainLooper()).idle()
		val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
		// While the phone rings, a manual resume is ignored and the recording stays paused.
		recorder.resume()
		assertTrue(isPaused)
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
		// OFFHOOK keeps the recording paused and IDLE resumes it, so the call yields exactly one
		// pause and one resume event.
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
		assertFalse(isPaused)
		assertEquals(listOf("start", "pause", "resume"), events)
	}
}
