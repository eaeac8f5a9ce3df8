/*
 * Checks that a recorder given wsUrl streams its audio to a local StreamServer, which keeps every
 * frame in order. Each connection starts with a JSON text frame announcing the format, followed by
 * binary frames of samples. When the server drops the connection, the recorder reconnects,
 * announces again and goes on streaming. A later recording without wsUrl must not connect at all.
 */
package uts.sdk.modules.dhRecorder

import android.Manifest
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.microphone.Microphone
import stubs.websocket.StreamServer
import java.io.File
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class RecorderWebSocketTest {
	private val server = StreamServer()

	@Before
	fun setUp() {
		val app = RuntimeEnvironment.getApplication()
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
		UTSAndroid.setAppContext(app)
		Microphone.install()
		server.start()
	}

	@After
	fun tearDown() {
		getRecorderManager().cancel()
		server.shutdown()
	}

	/**
	 * Polls every 20 ms and fails the test, naming what it waited for, after 5 s.
	 */
	private fun waitFor(what: String, cond: () -> Boolean) {
		val end = System.currentTimeMillis() + 5000
		while (!cond()) {
			assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
			Thread.sleep(20)
		}
	}

	@Test
	fun streamsAnnounceThenSamplesAndReconnectsOnlyWithWsUrl() {
		val manager = getRecorderManager()
		var path = ""
		manager.onStop { path = it.tempFilePath }
		manager.start(RecorderOptions(format = "pcm", wsUrl = server.url()))
		waitFor("frames") { server.binaryFrames.size >= 3 }
		val announce = JSONObject(server.received[0] as String)
		// The announce fields, read in this order, must match the defaults: 16000 Hz, 1 channel,
		// 16 bits, pcm.
		assertEquals("start 16000 1 16 pcm", listOf("type", "sampleRate", "channels", "bitsPerSample", "format").joinToString(" ") { "${announce.get(it)}" })

		server.dropConnection()
		// The back-off runs on the main looper, which only moves when idled.
		waitFor("the reconnection") {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
			server.texts.size == 2 && server.received.last() is ByteArray
		}
		manager.stop()

		// Each connection carries the announce, then a stretch of the recorded file.
		val received = server.received.toList()
		// The second announce splits the received frames into one span per connection.
		val again = received.indexOfLast { it is String }
		assertEquals(received[0], received[again])
		val recorded = File(path.removePrefix("file://")).readBytes().toList()
		for (frames in listOf(received.subList(1, again), received.subList(again + 1, received.size))) {
			val streamed = frames.flatMap { (it as ByteArray).toList() }
			assertTrue(streamed.any { it != 0.toByte() })
			// Each span must be non-silent and must appear as one contiguous run of the recorded
			// file, so streamed bytes match what was written.
			assertTrue(Collections.indexOfSubList(recorded, streamed) >= 0)
		}

		// A recording without wsUrl connects nowhere, not even to the last address.
		manager.start(RecorderOptions(format = "pcm"))
		Thread.sleep(300)
		manager.stop()
		// The count stays at 2, the original connection and its reconnection.
		assertEquals(2, server.connections)
	}
}
