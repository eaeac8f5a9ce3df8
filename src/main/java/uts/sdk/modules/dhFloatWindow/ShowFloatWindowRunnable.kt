package uts.sdk.modules.dhFloatWindow

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import io.dcloud.uts.console

/**
 * Builds the float window on the main thread: the title line, the content line and a row of icon
 * buttons, added as an overlay at the saved position, else at the right edge a third of the way down.
 */
class ShowFloatWindowRunnable(private val ctx: Context, private val options: FloatWindowOptions) : Runnable {
    override fun run() {
        currentTitle = options.title ?: DEFAULT_TITLE
        currentDuration = options.duration ?: 0
        currentIsPaused = false
        val textPx = rpxToPx(24).toFloat()
        val pad = rpxToPx(16)
        val view = LinearLayout(ctx)
        view.orientation = LinearLayout.VERTICAL
        view.setBackgroundColor(Color.argb(204, 0, 0, 0))
        view.setPadding(pad, pad, pad, pad)
        val title = TextView(ctx)
        title.setTextColor(Color.WHITE)
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
        title.text = buildTitleText(currentTitle, currentDuration)
        view.addView(title)
        val content = TextView(ctx)
        content.setTextColor(Color.LTGRAY)
        content.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
        content.text = options.content ?: ""
        view.addView(content)
        val row = LinearLayout(ctx)
        row.gravity = Gravity.END
        for (name in options.buttons ?: DEFAULT_BUTTONS) {
            val btn = ImageView(ctx)
            // The word of an icon button, for screen readers.
            btn.contentDescription = name
            when (name) {
                "back" -> {
                    setupIconButton(btn, "back.png", android.R.drawable.ic_media_previous, 32, 48)
                    btn.setOnClickListener(BackButtonClickListener(ctx))
                }
                "close" -> {
                    setupIconButton(btn, "close.png", android.R.drawable.ic_menu_close_clear_cancel, 32, 48)
                    btn.setOnClickListener(CloseButtonClickListener())
                }
                // Unknown names get no button.
                else -> continue
            }
            row.addView(btn)
        }
        view.addView(row)
        view.setOnTouchListener(DragTouchListener(ctx))

        // A fixed pixel width, which clampX and snapToEdgeIfNeeded read; x and y count from the
        // top-left corner of the screen.
        val lp = WindowManager.LayoutParams(
            rpxToPx(240),
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        lp.gravity = Gravity.TOP or Gravity.LEFT
        val pos = loadPosition(ctx)
        lp.x = pos?.get("x") ?: (getScreenWidthPx() - lp.width)
        lp.y = pos?.get("y") ?: clampY(ctx, getScreenHeightPx() / 3)
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            wm.addView(view, lp)
        } catch (e: Throwable) {
            console.log("[float-window] addView 失败:", e)
            return
        }
        // Set only once the window is added, so a failed show leaves nothing half shown.
        windowManager = wm
        floatView = view
        layoutParams = lp
        titleTextView = title
        contentTextView = content
    }
}
