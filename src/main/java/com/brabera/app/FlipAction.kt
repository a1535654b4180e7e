/*
 * Lets the flip button call NativeCall.flip; any thrown error is swallowed.
 */
package com.brabera.app

/**
 * 通话界面"翻转摄像头"按钮的回调。
 */
internal object FlipAction : () -> Unit {
    override fun invoke() {
        try { NativeCall.flip() } catch (_: Throwable) {}
    }
}
