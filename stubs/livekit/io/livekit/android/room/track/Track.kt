// Stand-in for the LiveKit Android SDK's tracks (io.livekit.android.room.track).
package io.livekit.android.room.track

import java.util.concurrent.CopyOnWriteArraySet
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.VideoCapturer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoSource

enum class CameraPosition { FRONT, BACK }

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int, val adaptOutputToDimensions: Boolean = true)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

data class LocalVideoTrackOptions(
    val isScreencast: Boolean = false,
    val deviceId: String? = null,
    val position: CameraPosition? = CameraPosition.FRONT,
    val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30),
)

abstract class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
}

class TrackPublication(val track: Track?)

open class VideoTrack(name: String) : Track(name) {
    private val sinks = CopyOnWriteArraySet<VideoSink>()
    fun addRenderer(renderer: VideoSink) { sinks.add(renderer) }
    fun removeRenderer(renderer: VideoSink) { sinks.remove(renderer) }
    protected fun deliver(frame: VideoFrame) { for (s in sinks) s.onFrame(frame) }
}

/** Receives the peer's frames from the stand-in media server. */
class RemoteVideoTrack(name: String) : VideoTrack(name), VideoSink {
    override fun onFrame(frame: VideoFrame) = deliver(frame)
}

class LocalVideoTrack(val capturer: VideoCapturer, var options: LocalVideoTrackOptions, name: String) : VideoTrack(name) {
    val source = VideoSource { deliver(it) }

    fun startCapture() = options.captureParams.let { capturer.startCapture(it.width, it.height, it.maxFps) }
    fun stopCapture() = capturer.stopCapture()

    /** Moves to the next camera (front to back and back again). */
    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        (capturer as? CameraVideoCapturer)?.switchCamera(deviceId)
        // Position is only recorded here. The capturer gets just the device id, so without one it
        // moves to the next listed camera, whereas the SDK switches to the camera facing that
        // position.
        options = options.copy(deviceId = deviceId, position = position ?: if (options.position == CameraPosition.BACK) CameraPosition.FRONT else CameraPosition.BACK)
    }

    fun dispose() { source.setVideoProcessor(null); capturer.dispose() }
}
