/*
 * Drives one overlay window drawn above other apps. Public show, hide and update functions, and
 * their ByJs adapters, check the draw-over-apps permission and then post runnables to one
 * main-thread Handler, so all view work runs in posting order. The window, its layout params and
 * its text views live in top-level variables that those runnables share. On drag release,
 * snapToEdgeIfNeeded either saves the position at once or animates x to an edge. Saved coordinates
 * come back through loadPosition, which rejects them if they fall outside the current screen.
 */
package uts.sdk.modules.dhFloatWindow

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.times

// ─────────────────── 默认参数 ───────────────────

val DEFAULT_TITLE = "叮咚录音"
val DEFAULT_BUTTONS = _uA("back", "close")

// ─────────────────── 配置存储（SharedPreferences） ───────────────────

val PREF_NAME = "dh_float_window_prefs"
val KEY_X = "last_x"
val KEY_Y = "last_y"
/**
 * Set to true on every save, so loadPosition can tell a saved (0, 0) from the getInt default of 0
 * when nothing was ever stored.
 */
val KEY_HAS_DRAGGED = "has_dragged"

// ─────────────────── 拖拽/吸边参数 ───────────────────

/** 屏幕宽度阈值：松手位置小于屏幕宽度的 20% 吸左边，大于 80% 吸右边 */
val SNAP_THRESHOLD_RATIO: Number = 0.2
/** 吸边动画时长 ms */
val SNAP_ANIMATION_DURATION = 200L

// ─────────────────── 状态缓存（用于时间拼接） ───────────────────

var currentTitle: String = DEFAULT_TITLE
var currentDuration: Number = 0
var currentIsPaused: Boolean = false

// ─────────────────── uni-app 像素 ↔ px 换算 ───────────────────

/** uni-app 内部用 rpx，1rpx = 屏幕宽度 / 750 */
fun getScreenWidthPx(): Int = Resources.getSystem().displayMetrics.widthPixels
fun getScreenHeightPx(): Int = Resources.getSystem().displayMetrics.heightPixels

/** rpx → px */
fun rpxToPx(rpx: Number): Int {
  val w = getScreenWidthPx()
  // Scales by the ratio of screen width to 750 and rounds. On a 1080 px wide screen, 16 rpx gives
  // 16 × 1080 / 750 = 23.04, which rounds to 23 px.
  return Math.round(rpx * w.toDouble() / 750).toInt()
}

// ─────────────────── 工具函数 ───────────────────

fun formatDuration(duration: Number): String {
  // Floors fractional seconds, then splits them into zero-padded minutes and seconds: 125.7
  // becomes 02:05. Minutes never roll into hours, so 3725 prints 62:05.
  val t = Math.floor(duration).toInt()
  val m = t / 60
  val s = t % 60
  return "${if (m < 10) "0$m" else "$m"}:${if (s < 10) "0$s" else "$s"}"
}

fun buildTitleText(title: String, duration: Number): String {
  return "$title · ${formatDuration(duration)}"
}

/**
 * 加载插件自带的图片资源（位于插件目录 static/float-window/）
 */
fun loadPluginImage(name: String): Bitmap? {
  return try {
    val resPath = UTSAndroid.getResourcePath("/static/float-window/$name")
    // An empty resolved path returns null without decoding. Any thrown error is logged and also
    // yields null.
    if (resPath.length == 0) return null
    BitmapFactory.decodeFile(resPath)
  } catch (e: Throwable) {
    console.log("[float-window] loadPluginImage 失败:", name, e)
    null
  }
}

/**
 * 图标按钮通用 setup：加载图片 + 计算 padding + 设置尺寸
 * @param iconRpx 图标本身尺寸（rpx），如 32
 * @param clickRpx 点击区域尺寸（rpx），如 48
 */
fun setupIconButton(
  btn: ImageView,
  imageName: String,
  fallbackRes: Int,
  iconRpx: Number,
  clickRpx: Number
) {
  val bmp = loadPluginImage(imageName)
  if (bmp != null) {
    btn.setImageBitmap(bmp)
  } else {
    btn.setImageResource(fallbackRes)
  }
  btn.scaleType = ImageView.ScaleType.FIT_CENTER
  // Padding is half the gap between click area and icon, which keeps the icon centred. Icon 32 and
  // click 48 rpx give 8 rpx per side, about 12 px on a 1080 px screen, inside a 69 px square; if
  // the icon is not smaller, no padding is set.
  val padRpx = (clickRpx - iconRpx) / 2
  if (padRpx > 0) {
    val pad = rpxToPx(padRpx)
    btn.setPadding(pad, pad, pad, pad)
  }
  val sizePx = rpxToPx(clickRpx)
  btn.layoutParams = LinearLayout.LayoutParams(sizePx, sizePx)
}

/** 获取状态栏高度（px） */
fun getStatusBarHeight(ctx: Context): Int {
  val resources = ctx.resources
  // getIdentifier returns 0 when the system dimension does not exist, and the height is then taken
  // as 0.
  val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
  return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

/** 获取导航栏高度（px） */
fun getNavigationBarHeight(ctx: Context): Int {
  val resources = ctx.resources
  val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
  return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

// ─────────────────── 位置持久化 ───────────────────

/** 保存最后位置 */
fun savePosition(ctx: Context, x: Int, y: Int) {
  try {
    val sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    val editor = sp.edit()
    editor.putInt(KEY_X, x)
    editor.putInt(KEY_Y, y)
    editor.putBoolean(KEY_HAS_DRAGGED, true)
    // apply() writes asynchronously, so this returns without waiting for disk; failures are only
    // logged.
    editor.apply()
  } catch (e: Throwable) {
    console.log("[float-window] savePosition 失败:", e)
  }
}

/** 读取最后位置；未拖拽过返回 null（使用默认位置） */
fun loadPosition(ctx: Context): Map<String, Int>? {
  try {
    val sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    if (!sp.getBoolean(KEY_HAS_DRAGGED, false)) return null
    val x = sp.getInt(KEY_X, 0)
    val y = sp.getInt(KEY_Y, 0)
    // 屏幕变化校验：坐标超出当前屏幕范围视为无效
    val sw = getScreenWidthPx()
    val sh = getScreenHeightPx()
    // Only the saved top-left corner is checked, so a y of 2000 saved in portrait is discarded on
    // a 1080 px tall landscape screen.
    if (x < 0 || x > sw || y < 0 || y > sh) return null
    val map = Map<String, Int>()
    map.set("x", x)
    map.set("y", y)
    return map
  } catch (e: Throwable) {
    console.log("[float-window] loadPosition 失败:", e)
    return null
  }
}

// ─────────────────── 权限管理 ───────────────────

/**
 * 是否已授予悬浮窗权限（SYSTEM_ALERT_WINDOW）
 * 对应 Android 6.0+ 的“显示在其他应用的上层”权限
 */
fun hasFloatWindowPermission(): Boolean {
  // Without an application context the answer is false.
  val ctx = UTSAndroid.getAppContext() ?: return false
  return Settings.canDrawOverlays(ctx)
}

/**
 * 跳转到系统授权页申请悬浮窗权限
 * 使用 ACTION_MANAGE_OVERLAY_PERMISSION，直接跳到本应用
 */
fun requestFloatWindowPermission() {
  // Nothing reports the user's choice back, so callers must check hasFloatWindowPermission again
  // afterwards.
  val activity = UTSAndroid.getUniActivity() ?: return
  try {
    val intent = Intent(
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:${activity.getPackageName()}")
    )
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    activity.startActivity(intent)
  } catch (e: Throwable) {
    console.log("[float-window] requestFloatWindowPermission 失败:", e)
  }
}

// ─────────────────── 视图实例（UI 线程内使用，无需加锁） ───────────────────

var windowManager: WindowManager? = null
/**
 * A non-null floatView is the showing flag that the show, hide, update and isFloatWindowShowing
 * functions test.
 */
var floatView: LinearLayout? = null
var layoutParams: WindowManager.LayoutParams? = null
var titleTextView: TextView? = null
var contentTextView: TextView? = null

var actionCallback: ((action: String, payload: String) -> Unit)? = null

@JvmField
var uiHandler: Handler? = null
fun getUiHandler(): Handler {
  // Created lazily and bound to the main looper, so every posted runnable runs on the UI thread in
  // posting order.
  if (uiHandler == null) uiHandler = Handler(Looper.getMainLooper())
  return uiHandler!!
}

/** 在屏幕范围内把 y 限制到顶部状态栏下方和底部导航栏上方之间 */
fun clampY(ctx: Context, newY: Int): Int {
  val statusBar = getStatusBarHeight(ctx)
  val navBar = getNavigationBarHeight(ctx)
  val screenH = getScreenHeightPx()
  val viewH = floatView?.height ?: 0
  val pad = rpxToPx(16)
  val minY = statusBar + pad
  // Example: status bar 80, padding 23, screen 2400, nav bar 126 and view 200 give minY 103 and
  // maxY 2051.
  val maxY = screenH - navBar - viewH - pad
  return when {
    newY < minY -> minY
    // When the view is taller than the free space, maxY is not above minY, so only the top limit
    // applies. Before layout the view height is 0.
    maxY > minY && newY > maxY -> maxY
    else -> newY
  }
}

/** 在屏幕范围内限制 x，使悬浮窗不超出左右边缘 */
fun clampX(ctx: Context, newX: Int): Int {
  val screenW = getScreenWidthPx()
  // Uses the layout-param width, not the measured view. When the screen minus that width is not
  // positive, only the left bound applies.
  val viewW = layoutParams?.width ?: 0
  if (newX < 0) return 0
  val maxX = screenW - viewW
  return if (maxX > 0 && newX > maxX) maxX else newX
}

/** 松手吸边：当前中心在左 20% 吸到 0，在右 20% 吸到 screenW - viewWidth，否则原位 */
fun snapToEdgeIfNeeded(ctx: Context) {
  val wm = windowManager
  val lp = layoutParams
  val view = floatView
  if (wm == null || lp == null || view == null) return
  val screenW = getScreenWidthPx()
  val viewW = lp.width
  // Decides by the window centre. On a 1080 px screen the thresholds are 216 and 864: a 300 px
  // window at x 700 (centre 850) stays and is saved, while at x 720 (centre 870) it snaps to 780.
  val centerX = lp.x + viewW / 2
  val leftThreshold = (screenW.toDouble() * SNAP_THRESHOLD_RATIO).toInt()
  val rightThreshold = screenW - leftThreshold
  val targetX = when {
    centerX < leftThreshold -> 0
    centerX > rightThreshold -> screenW - viewW
    else -> { savePosition(ctx, lp.x, lp.y); return }
  }
  animateToX(ctx, lp.x, targetX)
}

/** 属性动画让 x 从 fromX 平滑移动到 toX */
fun animateToX(ctx: Context, fromX: Int, toX: Int) {
  // Returns without animating if the window is already gone.
  if (floatView == null || layoutParams == null) return
  val anim = ValueAnimator.ofInt(fromX, toX)
  anim.duration = SNAP_ANIMATION_DURATION
  anim.interpolator = AccelerateDecelerateInterpolator()
  anim.addUpdateListener(AnimatorUpdateListenerImpl())
  // 动画结束后持久化最终位置
  anim.addListener(AnimationEndListener(ctx))
  anim.start()
}

// ─────────────────── 核心实现 ───────────────────

/**
 * 展示悬浮窗
 * @param options 配置 { title?, content?, duration?, buttons? }
 */
fun showFloatWindow(options: FloatWindowOptions) {
  val ctx = UTSAndroid.getAppContext() ?: return

  // 权限前置检查
  if (!hasFloatWindowPermission()) {
    // 无权限时仅打印提示，不自动跳转授权页
    console.log("[float-window] 未授权 SYSTEM_ALERT_WINDOW")
    return
  }

  // 首次创建
  if (floatView == null) {
    // 将实际构建逻辑投递到主线程
    getUiHandler().post(ShowFloatWindowRunnable(ctx, options))
    return
  }

  // 已显示：按新配置重建
  getUiHandler().post(HideFloatWindowRunnable())
  // Both runnables go to the same queue, so the old window is torn down before the rebuild with
  // the new options runs.
  getUiHandler().post(ShowFloatWindowRunnable(ctx, options))
}

/** 隐藏悬浮窗 */
fun hideFloatWindow() {
  if (floatView == null) return
  getUiHandler().post(HideFloatWindowRunnable())
}

/** 统一状态更新入口 */
fun updateFloatWindowState(state: FloatWindowState) {
  if (floatView == null) return
  // Updates are dropped, not queued, while no window exists; the check runs on the calling thread.
  getUiHandler().post(UpdateStateRunnable(state))
}

/** 更新文本内容 */
fun updateFloatWindowContent(content: String) {
  // Only content is given; the other state fields keep FloatWindowState's defaults.
  updateFloatWindowState(FloatWindowState(content = content))
}

/** 更新时长（自动拼进标题：title · 时长） */
fun updateFloatWindowDuration(duration: Number) {
  updateFloatWindowState(FloatWindowState(duration = duration))
}

/** 当前是否已展示 */
fun isFloatWindowShowing(): Boolean {
  return floatView != null
}

/** 监听用户点击事件回调 */
fun onFloatWindowAction(callback: ((action: String, payload: String) -> Unit)?) {
  actionCallback = callback
}

/** 查询当前是否已授予悬浮窗权限（未授权时 showFloatWindow 会直接无效果） */
fun hasFloatWindowPermissionByJs(): Boolean {
  return hasFloatWindowPermission()
}

/** 跳转到系统授权页申请悬浮窗权限 */
fun requestFloatWindowPermissionByJs() {
  requestFloatWindowPermission()
}

/** 展示悬浮窗 */
fun showFloatWindowByJs(options: FloatWindowOptionsJSONObject) {
  // Copies the four script-side fields across unchanged, with no checks or defaults added here.
  showFloatWindow(FloatWindowOptions(
    title = options.title,
    content = options.content,
    duration = options.duration,
    buttons = options.buttons
  ))
}

/** 隐藏悬浮窗 */
fun hideFloatWindowByJs() {
  hideFloatWindow()
}

/** 统一状态更新入口 */
fun updateFloatWindowStateByJs(state: FloatWindowStateJSONObject) {
  updateFloatWindowState(FloatWindowState(
    content = state.content,
    duration = state.duration,
    isPaused = state.isPaused,
    contentColor = state.contentColor
  ))
}

/** 更新文本内容 */
fun updateFloatWindowContentByJs(content: String) {
  updateFloatWindowContent(content)
}

/** 更新时长（自动拼进标题：title · 时长） */
fun updateFloatWindowDurationByJs(duration: Number) {
  updateFloatWindowDuration(duration)
}

/** 当前是否已展示 */
fun isFloatWindowShowingByJs(): Boolean {
  return isFloatWindowShowing()
}

/** 监听用户点击事件回调（JS 回调只包装一次，缓存在 fnJS 中） */
fun onFloatWindowActionByJs(callback: UTSCallback?) {
  // A null callback clears the stored listener. Otherwise, registering the same script callback
  // again reuses the cached Kotlin function.
  val function: ((action: String, payload: String) -> Unit)? = if (callback == null) {
    null
  } else {
    if (callback.fnJS == null) {
      val wrapper: (action: String, payload: String) -> Unit = { action, payload ->
        callback.invoke(action, payload)
      }
      callback.fnJS = wrapper
    }
    // The cast holds because only the branch above ever stores a value in fnJS here.
    callback.fnJS as (action: String, payload: String) -> Unit
  }
  onFloatWindowAction(function)
}
