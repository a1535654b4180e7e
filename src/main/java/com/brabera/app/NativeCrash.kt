/*
 * Loads the nativecrash library on first use of the object and exposes its JNI functions as static
 * methods, so Java callers need no instance.
 */
package com.brabera.app

/**
 * native 崩溃捕获相关的 JNI 入口。
 */
object NativeCrash {
    /**
     * Runs on first access to any member, so a library that cannot be loaded makes that first
     * access fail.
     */
    init { System.loadLibrary("nativecrash") }

    @JvmStatic external fun nativeInit(path: String)
    @JvmStatic external fun nativeCrashNow()
    @JvmStatic external fun nativeMinTest(): Int
    @JvmStatic external fun nativeCmpInstall(): Int
    @JvmStatic external fun nativeHandlerSig(sig: Int): Int
    @JvmStatic external fun nativeChainTest(): Int
    @JvmStatic external fun nativeReinstall()
    @JvmStatic external fun nativeSegvTest(): Int
    @JvmStatic external fun nativeManagedTest(): Int
    @JvmStatic external fun nativeRawTest(): Int
    @JvmStatic external fun nativeUsrTest(): Int
}
