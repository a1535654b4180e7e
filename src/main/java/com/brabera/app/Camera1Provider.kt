/*
 * Supplies LiveKit with camera capture through the legacy Camera1 API. provideCapturer lists
 * Camera1 device names and takes the first one facing the requested position. For any other
 * position, or when nothing matches, it falls back to the first device, then wraps the chosen name
 * in a Camera1Capturer wired to the given event handler.
 */
package com.brabera.app

import android.content.Context
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.video.CameraCapturerUtils
import io.livekit.android.room.track.video.CameraEventsDispatchHandler
import livekit.org.webrtc.Camera1Capturer
import livekit.org.webrtc.Camera1Enumerator
import livekit.org.webrtc.CameraEnumerator
import livekit.org.webrtc.VideoCapturer

/**
 * Camera1 摄像头 provider（Local 通话轨道用）。
 * 按请求的朝向选摄像头，找不到时退回第一个设备。
 */
class Camera1Provider : CameraCapturerUtils.CameraProvider {
    override val cameraVersion: Int = 100
    /**
     * Claims support on every device; only provideCapturer fails, and only when no device exists.
     */
    override fun isSupported(context: Context): Boolean = true

    override fun provideEnumerator(context: Context): CameraEnumerator = Camera1Enumerator(false)

    override fun provideCapturer(
        context: Context,
        options: LocalVideoTrackOptions,
        events: CameraEventsDispatchHandler,
    ): VideoCapturer {
        val ce = Camera1Enumerator(false)
        val names = ce.deviceNames.orEmpty()
        // For example, with a BACK request and only front cameras present, no name matches and the
        // first device is used.
        val name = names.firstOrNull { dn ->
            when (options.position) {
                CameraPosition.FRONT -> ce.isFrontFacing(dn)
                CameraPosition.BACK -> ce.isBackFacing(dn)
                else -> false
            }
        } ?: names.firstOrNull()
            ?: throw IllegalStateException("no camera1 device")
        return Camera1Capturer(name, events, true)
    }
}
