/*
 * Switches the room microphone, then stores micOn and emits a state event. With no room or
 * participant, the switch is skipped but micOn still changes.
 */
package com.brabera.app

/** Enable/disable microphone. */
internal suspend fun setMic(on: Boolean) {
    try {
        NativeCall.room?.localParticipant?.setMicrophoneEnabled(on)
    } catch (e: Throwable) {
        NativeCall.emitError("mic: ${e.message ?: e.javaClass.simpleName}")
        return
    }

    try {
        NativeCall.micOn = on
        NativeCall.emit("state", null, null, NativeCall.camOn, NativeCall.micOn)
    } catch (e: Throwable) {
        NativeCall.emitError("mic: ${e.message ?: e.javaClass.simpleName}")
    }
}
