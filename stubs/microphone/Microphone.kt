// Stand-in for the device's microphone: a Robolectric AudioRecord source (ShadowAudioRecord.setSource)
// that gives a 16-bit sine tone at the frequency and level the caller sets, paced as a real microphone
// at `sampleRate` would give it. `silent` makes reads give no data; `stalled` makes them hang.
// It compiles with the tests and the example only.
package stubs.microphone

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowAudioRecord

object Microphone : ShadowAudioRecord.AudioRecordSource {
	@Volatile var frequency = 440.0
	// 0..1 of full scale
	@Volatile var level = 0.5
	@Volatile var sampleRate = 16000
	@Volatile var silent = false
	@Volatile var stalled = false
	private var phase = 0.0

	/** Resets the settings and makes this the source of every AudioRecord. */
	fun install() {
		frequency = 440.0
		level = 0.5
		sampleRate = 16000
		silent = false
		stalled = false
		ShadowAudioRecord.setSource(this)
	}

	override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
		while (stalled) Thread.sleep(5)
		if (silent) return 0
		val out = buffer.order(ByteOrder.LITTLE_ENDIAN)
		val samples = minOf(out.remaining(), sizeInBytes) / 2
		for (i in 0 until samples) {
			out.putShort((level * Short.MAX_VALUE * Math.sin(phase)).toInt().toShort())
			phase = (phase + 2 * Math.PI * frequency / sampleRate) % (2 * Math.PI)
		}
		Thread.sleep(samples * 1000L / sampleRate)
		return samples * 2
	}
}
