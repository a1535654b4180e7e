/*
 * Stops stats and teardown, each failure ignored on its own, emitting no event.
 */
package com.brabera.app

/** 静默停止：stopStat → teardown，忽略异常，不发 stopped 事件 */
suspend fun stopNativeCallQuietly() {
    try { NativeCall.stopStat() } catch (_: Throwable) {}
    try { NativeCall.teardown() } catch (_: Throwable) {}
}
