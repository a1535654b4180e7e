// Stand-in for the LiveKit Android SDK's participants (io.livekit.android.room.participant).
package io.livekit.android.room.participant

import io.livekit.android.room.MediaServer
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.video.CameraCapturerUtils
import livekit.org.webrtc.RtpParameters

data class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val videoCodec: String = "vp8",
    val degradationPreference: RtpParameters.DegradationPreference? = null,
)

open class Participant(var identity: Identity?) {
    data class Identity(val value: String)
}

class RemoteParticipant(identity: Identity?) : Participant(identity) {
    internal val videoTracks = java.util.concurrent.ConcurrentHashMap<LocalVideoTrack, RemoteVideoTrack>()
}

class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    @Volatile var isMicrophoneEnabled = false; private set
    @Volatile private var camera: LocalVideoTrack? = null

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        // Only records the flag and returns true. No microphone track is opened or published,
        // unlike the SDK.
        isMicrophoneEnabled = enabled
        return true
    }

    /** Opens, publishes and starts the camera the first time; later calls start or stop its capture. */
    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        check(room.state == Room.State.CONNECTED) { "not connected" }
        var t = camera
        if (enabled && t == null) {
            val opts = room.options.videoTrackCaptureDefaults ?: LocalVideoTrackOptions()
            t = LocalVideoTrack(CameraCapturerUtils.createCapturer(room.context, opts), opts, "camera")
            t.capturer.initialize(room.context, t.source.capturerObserver)
            camera = t
            MediaServer.published(room, t)
        }
        if (enabled) t?.startCapture() else t?.stopCapture()
        return true
    }

    /**
     * Gives null for every source but CAMERA, so the microphone never shows a publication, unlike
     * the SDK.
     */
    fun getTrackPublication(source: Track.Source): TrackPublication? =
        if (source == Track.Source.CAMERA) camera?.let { TrackPublication(it) } else null

    internal fun cameraTrack() = camera

    internal fun cleanup() {
        camera?.dispose(); camera = null; isMicrophoneEnabled = false
    }
}
