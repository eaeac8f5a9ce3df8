// Example host: does the uni-app x host's part under Robolectric (hands over the context and an
// activity, grants what a user would grant), calls each module's entry functions and prints what
// comes back. Run: mvn -B -q -Pexample test
package example

import android.Manifest
import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import stubs.microphone.Microphone
import stubs.websocket.StreamServer
import uts.sdk.modules.dhChooseFile.ChooseFileFailImpl
import uts.sdk.modules.dhFloatWindow.FloatWindowOptions
import uts.sdk.modules.dhFloatWindow.isFloatWindowShowing
import uts.sdk.modules.dhFloatWindow.showFloatWindow
import uts.sdk.modules.dhFloatWindow.titleTextView
import uts.sdk.modules.dhFloatWindow.contentTextView
import uts.sdk.modules.dhFloatWindow.updateFloatWindowDuration
import uts.sdk.modules.dhFloatWindow.updateFloatWindowContent
import uts.sdk.modules.dhIapHuawei.PurchaseOptions
import uts.sdk.modules.dhIapHuawei.createPurchase
import uts.sdk.modules.dhIapHuawei.isSupported
import uts.sdk.modules.dhRecorder.RecorderOptions
import uts.sdk.modules.dhRecorder.getRecorderManager

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
	@Test
	fun run() {
		// Module code gets the Android context and activity through UTSAndroid, so both are set
		// here before any module function is called.
		val app = RuntimeEnvironment.getApplication()
		UTSAndroid.setAppContext(app)
		// setup() takes the activity through create, start and resume, so the module receives a
		// running activity.
		UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
		// isPermissionGranted in dhRecorder checks this permission on the app context, so the
		// recorder sees it as granted.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
		// From here on, Settings.canDrawOverlays returns true under Robolectric.
		ShadowSettings.setCanDrawOverlays(true)
		// Work posted to the main looper runs only when idle() is called on this shadow, so each
		// idle() below is a point where the posted window and recorder work take effect.
		val mainLooper = shadowOf(Looper.getMainLooper())

		// Builds the module's single error code directly and prints its subject, code and message.
		val chooseFileError = ChooseFileFailImpl(8020001)
		println("dhChooseFile: ${chooseFileError.errSubject} ${chooseFileError.errCode} ${chooseFileError.errMsg}")

		println("dhIapHuawei: isSupported = ${isSupported()}")
		createPurchase(PurchaseOptions("coins_100", "consumable",
			success = { println("dhIapHuawei: purchased ${it.state}") },
			fail = { println("dhIapHuawei: createPurchase failed ${it.errCode} ${it.errMsg}") },
			complete = { println("dhIapHuawei: createPurchase complete") }))

		showFloatWindow(FloatWindowOptions(title = "Recording", content = "Listening…"))
		// The show must run before the updates, because UpdateStateRunnable returns at once while
		// floatView is still null.
		mainLooper.idle()
		updateFloatWindowDuration(65)
		updateFloatWindowContent("Still listening")
		mainLooper.idle()
		println("dhFloatWindow: showing = ${isFloatWindowShowing()}, title = \"${titleTextView?.text}\", content = \"${contentTextView?.text}\"")

		// The server is started before the recorder so that server.url() can be passed as wsUrl.
		val server = StreamServer()
		server.start()
		Microphone.install()
		val recorder = getRecorderManager()
		recorder.onStart { println("dhRecorder: started") }
		recorder.onError { println("dhRecorder: error ${it.errCode} ${it.errMsg}") }
		recorder.onStop { println("dhRecorder: stopped, ${it.tempFilePath}, ${it.duration} ms, ${it.fileSize} bytes") }
		recorder.start(RecorderOptions(format = "wav", wsUrl = server.url()))
		// Gives the recording thread and the WebSocket time to send frames before stop.
		Thread.sleep(800)
		recorder.stop()
		mainLooper.idle()
		// The text frames include the JSON format announcement, which is sent before the first
		// audio frame of each connection.
		println("dhRecorder: the server received ${server.texts.size} text frame(s), first ${server.texts.firstOrNull()}, and ${server.binaryFrames.size} audio frames")
		server.shutdown()
	}
}
