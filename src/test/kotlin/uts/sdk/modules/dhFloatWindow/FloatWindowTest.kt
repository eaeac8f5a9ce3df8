/*
 * Exercises the float-window module under Robolectric through both its plain and ByJs entry
 * points, then inspects the overlay as the shadow WindowManager's list of added views. Most window
 * changes land on the main looper, so each test calls idle() before reading the window. setUp
 * grants overlay permission, clears the module's shared preferences and registers a JS action
 * callback that records each button action by name. tearDown hides the window, so every test
 * starts with no overlay.
 */
package uts.sdk.modules.dhFloatWindow

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatWindowTest {
	private val app = RuntimeEnvironment.getApplication()
	/**
	 * Holds the first argument of each action callback as a string, e.g. "back" then "close" after
	 * two clicks.
	 */
	private val actions = mutableListOf<String>()

	@Before
	fun setUp() {
		UTSAndroid.setAppContext(app)
		ShadowSettings.setCanDrawOverlays(true)
		// Clears whatever the module kept under PREF_NAME in an earlier test, so that state cannot
		// change where the window opens in this one.
		app.getSharedPreferences(PREF_NAME, 0).edit().clear().commit()
		onFloatWindowActionByJs(UTSCallback { args -> actions.add("${args[0]}") })
	}

	@After
	fun tearDown() {
		hideFloatWindow()
		idle()
	}

	private fun idle() = shadowOf(Looper.getMainLooper()).idle()
	/**
	 * Lists every view added to the application's WindowManager; window() then requires exactly
	 * one, so a test fails if the module adds a second overlay.
	 */
	private fun windows(): List<View> = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
	private fun window() = windows().single() as ViewGroup
	private fun text(i: Int) = (window().getChildAt(i) as TextView)
	private fun position() = (window().layoutParams as WindowManager.LayoutParams).let { it.x to it.y }
	/**
	 * Finds the ImageView by content description; singleOrNull gives null both when no view
	 * matches and when several do.
	 */
	private fun button(name: String) = ArrayList<View>().also {
		window().findViewsWithText(it, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
	}.singleOrNull() as ImageView?

	private fun touch(action: Int, x: Float, y: Float) =
		window().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

	@Test
	fun permissionFollowsOverlaySetting() {
		assertTrue(hasFloatWindowPermissionByJs())
		ShadowSettings.setCanDrawOverlays(false)
		// The answer follows the setting as soon as it changes, so the permission is read on each
		// call.
		assertFalse(hasFloatWindowPermission())
	}

	@Test
	fun requestOpensOverlaySettingsOfThisPackage() {
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.setUniActivity(activity)
		requestFloatWindowPermissionByJs()
		// The request is started from the activity handed over on the line above, and it targets
		// this package's overlay settings page.
		val intent = shadowOf(activity).nextStartedActivity
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
		assertEquals("package:${app.packageName}", intent.dataString)
	}

	@Test
	fun showNeedsPermissionAndBuildsTheAskedWindow() {
		ShadowSettings.setCanDrawOverlays(false)
		// With overlays denied, nothing is added even after the looper runs.
		showFloatWindow(FloatWindowOptions(title = "Rec"))
		idle()
		assertTrue(windows().isEmpty())
		ShadowSettings.setCanDrawOverlays(true)
		showFloatWindowByJs(FloatWindowOptionsJSONObject().apply { title = "Rec"; content = "hi"; duration = 65; buttons = _uA("close") })
		idle()
		// A duration of 65 seconds renders as 01:05, joined to the title by a middle dot.
		assertEquals("Rec · 01:05", text(0).text.toString())
		assertEquals("hi", text(1).text.toString())
		// Only the listed buttons appear: "close" was asked for, so there is no "back".
		assertEquals(null, button("back"))
		val art = (button("close")!!.drawable as BitmapDrawable).bitmap
		// The close icon is checked at pixel (24, 24) for the colour it is expected to be drawn
		// in.
		assertEquals(Color.rgb(239, 68, 68), art.getPixel(24, 24))
		val lp = window().layoutParams as WindowManager.LayoutParams
		// The window opens against the right edge: x plus its width equals the screen width in
		// pixels.
		assertEquals(getScreenWidthPx(), lp.x + lp.width)
		assertTrue(lp.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0)
	}

	@Test
	fun updatesChangeContentDurationPauseAndColour() {
		showFloatWindow(FloatWindowOptions(title = "Rec"))
		idle()
		updateFloatWindowContentByJs("one")
		// 125.7 seconds shows as 02:05, so the fraction is dropped; rounding would give 126 and
		// 02:06.
		updateFloatWindowDurationByJs(125.7)
		idle()
		assertEquals("Rec · 02:05", text(0).text.toString())
		assertEquals("one", text(1).text.toString())
		updateFloatWindowStateByJs(FloatWindowStateJSONObject().apply { content = "two"; isPaused = true; contentColor = "#FF0000" })
		idle()
		assertEquals("two", text(1).text.toString())
		assertEquals(Color.RED, text(1).currentTextColor)
		assertTrue(currentIsPaused)
		// Pausing changes neither the shown time nor the title.
		assertEquals("Rec · 02:05", text(0).text.toString())
	}

	@Test
	fun hideRemovesTheWindow() {
		showFloatWindowByJs(FloatWindowOptionsJSONObject())
		idle()
		assertTrue(isFloatWindowShowingByJs())
		// Empty options fall back to DEFAULT_TITLE and a time of 00:00.
		assertEquals("$DEFAULT_TITLE · 00:00", text(0).text.toString())
		hideFloatWindowByJs()
		idle()
		assertFalse(isFloatWindowShowing())
		assertTrue(windows().isEmpty())
	}

	@Test
	fun backBringsTheAppForwardAndCloseHides() {
		// Registers a launcher activity for this package, so "back" has an activity to bring
		// forward.
		val launcher = ComponentName(app, Activity::class.java)
		shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
		shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
			IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
		showFloatWindow(FloatWindowOptions())
		idle()
		button("back")!!.performClick()
		assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
		button("close")!!.performClick()
		idle()
		// The actions arrive in click order, and close also removes the window.
		assertEquals(listOf("back", "close"), actions)
		assertTrue(windows().isEmpty())
	}

	@Test
	fun dragStaysOnScreenSnapsToEdgeAndIsReused() {
		showFloatWindow(FloatWindowOptions())
		idle()
		val (x0, y0) = position()
		// Trace: the finger goes down at (500, 100). Moving to x = 5000 would push the window past
		// the right edge, so x stays at x0. Moving to 500 - x0 + 1 gives a dx of 1 - x0, so x
		// becomes 1, and y follows the 40 px move.
		touch(MotionEvent.ACTION_DOWN, 500f, 100f)
		touch(MotionEvent.ACTION_MOVE, 5000f, 100f)
		assertEquals(x0, position().first)
		touch(MotionEvent.ACTION_MOVE, 500f - x0 + 1, 140f)
		assertEquals(1 to y0 + 40, position())
		touch(MotionEvent.ACTION_UP, 500f - x0 + 1, 140f)
		// Idling for twice SNAP_ANIMATION_DURATION lets the snap finish. The window ends at x = 0,
		// the edge nearer to x = 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SNAP_ANIMATION_DURATION * 2))
		assertEquals(0 to y0 + 40, position())
		hideFloatWindow()
		idle()
		showFloatWindow(FloatWindowOptions())
		idle()
		// After hiding and showing again, the window reopens at the dragged and snapped position.
		assertEquals(0 to y0 + 40, position())
	}
}
