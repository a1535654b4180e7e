package com.brabera.app

import io.livekit.android.room.Room

/** Forwards every room event to [NativeCall.onEvent]; never returns. */
internal suspend fun collectRoomEvents(room: Room) {
    // Suspends until cancelled; each event is handled in order before the next.
    room.events.events.collect { event ->
        NativeCall.onEvent(event)
    }
}
