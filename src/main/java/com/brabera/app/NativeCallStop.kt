/*
 * Ends the native call, hides both call views on the UI thread, then emits "stopped".
 */
package com.brabera.app

import android.view.View

/** 停止原生通话：stopStat → teardown → 隐藏本地/远端视图 → emit stopped */
suspend fun stopNativeCall() {
    NativeCall.stopStat()
    NativeCall.teardown()
    val act = NativeCall.activity
    val lv = NativeCall.localView
    val rv = NativeCall.remoteView
    // No activity means no hiding; each view's failure is caught on its own.
    act?.runOnUiThread {
        try { lv?.visibility = View.INVISIBLE } catch (_: Throwable) {}
        try { rv?.visibility = View.INVISIBLE } catch (_: Throwable) {}
    }
    NativeCall.emit("stopped")
}
