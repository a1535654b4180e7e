// Stand-in for the LiveKit Android SDK (io.livekit.android): the members this app calls, shaped
// like the real public API. Rooms meet inside this process (see room/Room.kt).
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import livekit.org.webrtc.PeerConnection

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val videoTrackPublishDefaults: VideoTrackPublishDefaults? = null,
    val videoTrackCaptureDefaults: LocalVideoTrackOptions? = null,
)

data class ConnectOptions(val iceServers: List<PeerConnection.IceServer>? = null)

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions()): Room = Room(appContext, options)
}
