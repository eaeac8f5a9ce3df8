package uts.sdk.modules.dhRecorder

import io.dcloud.uts.UTSObject

/**
 * 录音参数；每项都可省略，省略时使用 start() 中的默认值。
 */
open class RecorderOptions (
	// 采样率，默认 16000
	open var sampleRate: Number? = null,
	// 声道数（1 或 2），默认 1
	open var numberOfChannels: Number? = null,
	// 采样位数（8 或 16），默认 16
	open var bitsPerSample: Number? = null,
	// 文件格式："wav"（默认）或 "pcm"
	open var format: String? = null,
	// 每次读取的帧大小，默认 640
	open var frameSize: Number? = null,
	// 输出目录："internal" 或 "external"（默认）
	open var androidOutputScope: String? = null,
	// 使用通话降噪音源（VOICE_COMMUNICATION），默认 false
	open var isolateSpeaker: Boolean? = null,
	// 与其它应用混音（不请求音频焦点），默认 true
	open var mixWithOthers: Boolean? = null,
	// 显示录音通知，默认 false
	open var showNotification: Boolean? = null,
	// 通知标题，默认应用名
	open var notificationName: String? = null,
	// 通知内容
	open var notificationText: String? = null,
	// WebSocket 推流地址；省略则不推流
	open var wsUrl: String? = null
) : UTSObject()
