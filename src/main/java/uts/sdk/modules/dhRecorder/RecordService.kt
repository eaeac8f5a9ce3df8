/*
 * Keeps recording alive in a service and manages its notification. startRecordService starts the
 * service, as a foreground service when showNotificationEnabled is set on Android 8+.
 * onStartCommand then promotes it, with the microphone type on Android 10+, reusing the last
 * notification from showRecordNotification or building a new one titled with the app name.
 * stopRecordService and cancelRecordNotification undo both. checkNotificationPermissionInternal
 * reports whether a notification can be shown at all.
 */
package uts.sdk.modules.dhRecorder

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

/**
 * The shown notification and the foreground one use the same id, so startForeground takes over the
 * posted notification instead of adding a second one.
 */
const val RECORD_NOTIFICATION_ID = 8010
const val RECORD_CHANNEL_ID = "dh_recorder"

// 最近一次显示的录音通知（前台服务沿用同一条）
@Volatile var recordNotification: Notification? = null

/**
 * 录音保活服务：开启通知时以前台服务（麦克风类型）运行
 */
class RecordService : Service() {
	/**
	 * The service cannot be bound; it is only started and stopped.
	 */
	override fun onBind(intent: Intent?): IBinder? = null

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// 以 startForegroundService 启动，须尽快进入前台
		if (showNotificationEnabled) {
			// Falls back to a new notification titled with the app name when none has been shown
			// yet.
			val notification = recordNotification ?: buildRecordNotification(this, resolveAppName(this), notificationTextValue)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				startForeground(RECORD_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
			} else {
				startForeground(RECORD_NOTIFICATION_ID, notification)
			}
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY
	}
}

fun startRecordService() {
	val ctx = UTSAndroid.getAppContext()
	if (ctx == null) return
	try {
		val intent = Intent(ctx, RecordService::class.java)
		// Without the notification flag the service starts as a plain service, and onStartCommand
		// does not promote it.
		if (showNotificationEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ctx.startForegroundService(intent)
		} else {
			ctx.startService(intent)
		}
	} catch (e: Throwable) {
		// A failed start is only logged; the caller is not told.
		console.log("[dh-recorder] 启动录音服务失败:", e)
	}
}

fun stopRecordService() {
	val ctx = UTSAndroid.getAppContext()
	if (ctx == null) return
	try {
		ctx.stopService(Intent(ctx, RecordService::class.java))
	} catch (e: Throwable) {
		console.log("[dh-recorder] 停止录音服务失败:", e)
	}
}

/**
 * 通知是否可显示：Android 13+ 需 POST_NOTIFICATIONS，且用户未关闭本应用通知
 */
fun checkNotificationPermissionInternal(ctx: Context): Boolean {
	// On Android 13+ the runtime permission is required. Before Android 7 the app-level switch
	// cannot be read, so only the permission and the manager decide.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isPermissionGranted(ctx, Manifest.permission.POST_NOTIFICATIONS)) {
		return false
	}
	val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
	if (nm == null) return false
	return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || nm.areNotificationsEnabled()
}

fun buildRecordNotification(ctx: Context, name: String, text: String): Notification {
	val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// The channel is created on every build; an existing channel with the same id is reused.
		nm.createNotificationChannel(NotificationChannel(RECORD_CHANNEL_ID, "录音", NotificationManager.IMPORTANCE_LOW))
		Notification.Builder(ctx, RECORD_CHANNEL_ID)
	} else {
		Notification.Builder(ctx)
	}
	return builder.setContentTitle(name)
		.setContentText(text)
		.setSmallIcon(android.R.drawable.ic_btn_speak_now)
		.setOngoing(true)
		.build()
}

fun showRecordNotification(name: String, text: String) {
	val ctx = UTSAndroid.getAppContext()
	if (ctx == null) return
	try {
		val notification = buildRecordNotification(ctx, name, text)
		// Saved so that onStartCommand shows this same content when it promotes the service.
		recordNotification = notification
		val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		nm.notify(RECORD_NOTIFICATION_ID, notification)
	} catch (e: Throwable) {
		console.log("[dh-recorder] 显示录音通知失败:", e)
	}
}

fun cancelRecordNotification() {
	// Cleared first, so a later onStartCommand builds a new notification even when there is no
	// context or the cancel fails.
	recordNotification = null
	val ctx = UTSAndroid.getAppContext()
	if (ctx == null) return
	try {
		val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		nm.cancel(RECORD_NOTIFICATION_ID)
	} catch (e: Throwable) {
		console.log("[dh-recorder] 取消录音通知失败:", e)
	}
}

/**
 * 应用名（通知的默认标题）
 */
fun resolveAppName(ctx: Context): String {
	return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString()
}
