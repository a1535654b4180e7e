// Stand-in for the LiveKit Android SDK's camera selection (io.livekit.android.room.track.video).
package io.livekit.android.room.track.video

import android.content.Context
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrackOptions
import livekit.org.webrtc.Camera1Capturer
import livekit.org.webrtc.Camera1Enumerator
import livekit.org.webrtc.CameraEnumerator
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.VideoCapturer

/** Hands a camera's events on to the handlers registered with it. */
class CameraEventsDispatchHandler : CameraVideoCapturer.CameraEventsHandler {
    val handlers = java.util.concurrent.CopyOnWriteArrayList<CameraVideoCapturer.CameraEventsHandler>()
    override fun onCameraOpening(cameraName: String) = handlers.forEach { it.onCameraOpening(cameraName) }
    override fun onFirstFrameAvailable() = handlers.forEach { it.onFirstFrameAvailable() }
    override fun onCameraClosed() = handlers.forEach { it.onCameraClosed() }
}

object CameraCapturerUtils {
    interface CameraProvider {
        val cameraVersion: Int
        fun provideEnumerator(context: Context): CameraEnumerator
        fun provideCapturer(context: Context, options: LocalVideoTrackOptions, eventsHandler: CameraEventsDispatchHandler): VideoCapturer
        fun isSupported(context: Context): Boolean
    }

    /** The SDK's own provider: the camera facing the asked way. */
    private val default = object : CameraProvider {
        // Reports version 2 yet lists and captures through the Camera1 classes, and is always
        // supported. The SDK instead has separate Camera1 and Camera2 providers, the latter
        // supported only where the device allows it.
        override val cameraVersion = 2
        override fun provideEnumerator(context: Context): CameraEnumerator = Camera1Enumerator(true)
        override fun provideCapturer(context: Context, options: LocalVideoTrackOptions, eventsHandler: CameraEventsDispatchHandler): VideoCapturer {
            val e = provideEnumerator(context)
            val names = e.deviceNames.orEmpty()
            val name = options.deviceId ?: names.firstOrNull { if (options.position == CameraPosition.BACK) e.isBackFacing(it) else e.isFrontFacing(it) }
                ?: names.firstOrNull() ?: throw IllegalStateException("no camera")
            return Camera1Capturer(name, eventsHandler, true)
        }
        override fun isSupported(context: Context) = true
    }
    private val providers = java.util.concurrent.CopyOnWriteArrayList<CameraProvider>(listOf(default))

    fun registerCameraProvider(provider: CameraProvider) { providers.add(provider) }
    fun unregisterCameraProvider(provider: CameraProvider) { providers.remove(provider) }

    /** The newest supported provider makes the capturer. */
    internal fun createCapturer(context: Context, options: LocalVideoTrackOptions): VideoCapturer =
        providers.filter { it.isSupported(context) }.maxBy { it.cameraVersion }
            .provideCapturer(context, options, CameraEventsDispatchHandler())
}
