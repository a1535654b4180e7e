// Stand-in for the LiveKit Android SDK's Room. connect() checks the url and the token (a JWT
// naming an identity and a room); rooms of the same url and name in this process meet, as a plain
// stand-in of the media server: each sees the other join and leave and gets its camera track.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.RoomOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.TrackPublication
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONObject

class Room(val context: Context, val options: RoomOptions) {
    enum class State { DISCONNECTED, CONNECTED }

    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events = EventListenable<RoomEvent>(flow)
    val localParticipant = LocalParticipant(this)
    val remoteParticipants = java.util.concurrent.ConcurrentHashMap<Participant.Identity, RemoteParticipant>()
    @Volatile var state = State.DISCONNECTED; private set
    var name: String? = null; private set
    internal var url = ""

    /**
     * Checks the url and token off the caller's thread, then joins back on it. The yield lets event
     * collectors that the caller launched first subscribe before the join's events (withContext
     * returns without suspending when its block is already done).
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        val (identity, room) = withContext(Dispatchers.IO) {
            require(url.startsWith("ws://") || url.startsWith("wss://")) { "invalid url: $url" }
            val parts = token.split(".")
            val claims = try { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) } catch (e: Exception) { null }
            val id = claims?.optString("sub").orEmpty()
            val name = claims?.optJSONObject("video")?.optString("room").orEmpty()
            require(parts.size == 3 && id.isNotEmpty() && name.isNotEmpty()) { "invalid token" }
            id to name
        }
        yield()
        check(state == State.DISCONNECTED) { "already connected" }
        localParticipant.identity = Participant.Identity(identity)
        this.url = url; name = room; state = State.CONNECTED
        MediaServer.join(this)
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        MediaServer.leave(this)
        localParticipant.cleanup()
        remoteParticipants.clear()
        flow.tryEmit(RoomEvent.Disconnected(this, null, DisconnectReason.CLIENT_INITIATED))
    }

    fun release() = disconnect()

    internal fun peerJoined(peer: LocalParticipant) {
        val rp = RemoteParticipant(peer.identity)
        remoteParticipants[peer.identity!!] = rp
        flow.tryEmit(RoomEvent.ParticipantConnected(this, rp))
        peer.cameraTrack()?.let { peerPublished(peer, it) }
    }

    internal fun peerPublished(peer: LocalParticipant, track: LocalVideoTrack) {
        val rp = remoteParticipants[peer.identity] ?: return
        val rt = RemoteVideoTrack(track.name)
        track.addRenderer(rt)
        rp.videoTracks[track] = rt
        flow.tryEmit(RoomEvent.TrackSubscribed(this, rt, TrackPublication(rt), rp))
    }

    internal fun peerLeft(peer: LocalParticipant) {
        val rp = remoteParticipants.remove(peer.identity) ?: return
        for ((lt, rt) in rp.videoTracks) { lt.removeRenderer(rt); flow.tryEmit(RoomEvent.TrackUnsubscribed(this, rt, rp)) }
        flow.tryEmit(RoomEvent.ParticipantDisconnected(this, rp))
    }
}

/** The stand-in media server: the connected rooms of this process, by url and room name. */
internal object MediaServer {
    private val rooms = HashMap<String, MutableList<Room>>()
    private fun key(r: Room) = r.url + "|" + r.name

    @Synchronized fun join(r: Room) {
        val list = rooms.getOrPut(key(r)) { mutableListOf() }
        for (o in list) { o.peerJoined(r.localParticipant); r.peerJoined(o.localParticipant) }
        list.add(r)
    }

    @Synchronized fun leave(r: Room) {
        val list = rooms[key(r)] ?: return
        list.remove(r)
        for (o in list) o.peerLeft(r.localParticipant)
    }

    @Synchronized fun published(r: Room, t: LocalVideoTrack) {
        for (o in rooms[key(r)].orEmpty()) if (o !== r) o.peerPublished(r.localParticipant, t)
    }
}
