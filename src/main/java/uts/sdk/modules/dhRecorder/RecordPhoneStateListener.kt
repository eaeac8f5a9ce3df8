/*
 * Pauses recording when a call rings or is active, and resumes it when the phone returns to idle.
 * wasCallInterrupted ensures that only recordings this listener paused are resumed. The listener
 * is registered at most once, on the main thread, and only when READ_PHONE_STATE is granted.
 */
package uts.sdk.modules.dhRecorder

import android.Manifest
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

// 已注册的电话状态监听（只注册一次）
@Volatile var phoneStateListenerRef: PhoneStateListener? = null

/**
 * 来电或通话中暂停录音（不允许手动恢复），通话结束后自动恢复
 */
class RecordPhoneStateListener : PhoneStateListener() {
	override fun onCallStateChanged(state: Int, phoneNumber: String?) {
		val manager = recorderManagerInstance
		if (manager == null) return
		if (state == TelephonyManager.CALL_STATE_IDLE) {
			// The flag is cleared before resume(), because while it is set, manual resume is not
			// allowed.
			if (wasCallInterrupted) {
				wasCallInterrupted = false
				manager.resume()
			}
		} else if (isRecording && !isPaused) {
			wasCallInterrupted = true
			manager.pause()
		}
	}
}

/**
 * 注册电话状态监听（仅 READ_PHONE_STATE 已授权时）；监听须在有 Looper 的线程创建，故在主线程注册
 */
fun tryRegisterPhoneStateListener() {
	if (phoneStateListenerRef != null) return
	val ctx = UTSAndroid.getAppContext()
	if (ctx == null || !isPermissionGranted(ctx, Manifest.permission.READ_PHONE_STATE)) return
	val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
	if (tm == null) return
	Handler(Looper.getMainLooper()).post {
		// Checked again on the main thread, because two posts can be queued before either one
		// registers.
		if (phoneStateListenerRef == null) {
			try {
				val listener = RecordPhoneStateListener()
				tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
				phoneStateListenerRef = listener
			} catch (e: Throwable) {
				console.log("[dh-recorder] 注册电话状态监听失败:", e)
			}
		}
	}
}
