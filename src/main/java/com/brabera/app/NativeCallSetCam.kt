/*
 * Turns the camera on or off through NativeCall, then sets the local preview's visibility on the
 * UI thread and emits a state event with the camera and mic flags. If the first stage throws, an
 * error is emitted and the second stage is skipped.
 */
package com.brabera.app

import android.view.View

/** Enable/disable camera, and show/hide the local preview. */
internal suspend fun setCam(on: Boolean) {
    try {
        if (on) {
            NativeCall.enableCamera(true)
            NativeCall.attachLocalRenderer()
        } else {
            NativeCall.enableCamera(false)
            NativeCall.camOn = false
        }
    } catch (e: Throwable) {
        NativeCall.emitError("cam: ${e.message ?: e.javaClass.simpleName}")
        return
    }

    try {
        val act = NativeCall.activity
        val track = NativeCall.localView
        if (act != null && track != null) {
            // The preview stays invisible while not connected, even with the camera on.
            val show = on && NativeCall.connected
            act.runOnUiThread { setLocalVisibility(track, show) }
        }
        NativeCall.emit("state", null, null, NativeCall.camOn, NativeCall.micOn)
    } catch (e: Throwable) {
        NativeCall.emitError("cam: ${e.message ?: e.javaClass.simpleName}")
    }
}

private fun setLocalVisibility(track: View, show: Boolean) {
    val v = if (show) View.VISIBLE else View.INVISIBLE
    try { track.visibility = v } catch (_: Throwable) {}
}
