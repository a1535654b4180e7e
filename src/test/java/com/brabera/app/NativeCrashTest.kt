/*
 * Tests of the native crash handler behind NativeCrash. The first runs its self-tests in this
 * process, checking the records they write and that the handler comes back after another one takes
 * SIGABRT. The second crashes a separate JVM through CrashChild and checks that the next
 * MainActivity start reports the record to the page.
 */
package com.brabera.app

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Dies of a native crash after the app's own nativeInit, as a phone app would. */
object CrashChild {
    @JvmStatic fun main(args: Array<String>) { NativeCrash.nativeInit(args[0]); NativeCrash.nativeCrashNow() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class NativeCrashTest {
    @Test fun handledTestSignalsLeaveRecordsAndHandlersComeBack() {
        // A fresh path with no file behind it, so every record read back is this test's own.
        val f = File.createTempFile("crash", ".txt").apply { delete() }
        NativeCrash.nativeInit(f.path)
        assertEquals(1, NativeCrash.nativeMinTest())
        assertEquals(5, NativeCrash.nativeCmpInstall())
        assertEquals(1, NativeCrash.nativeChainTest())
        assertEquals(1, NativeCrash.nativeSegvTest())
        assertTrue(f.readText().startsWith("native crash sig=11 code=1 addr=0x8"))
        assertEquals(listOf(1, 1, 1), listOf(NativeCrash.nativeRawTest(), NativeCrash.nativeUsrTest(), NativeCrash.nativeManagedTest()))
        assertEquals(4, f.readLines().size)
        // Another library takes SIGABRT over; reinstalling puts the handler back.
        sun.misc.Signal.handle(sun.misc.Signal("ABRT")) {}
        // Traced: after the takeover the SIGABRT check gives 0 and the install count drops from 5
        // to 4; nativeReinstall brings them back to 1 and 5.
        assertEquals(0, NativeCrash.nativeHandlerSig(6))
        assertEquals(4, NativeCrash.nativeCmpInstall())
        NativeCrash.nativeReinstall()
        assertEquals(1, NativeCrash.nativeHandlerSig(6))
        assertEquals(5, NativeCrash.nativeCmpInstall())
    }

    @Test fun crashInChildIsReportedAtNextStart() {
        val app = RuntimeEnvironment.getApplication()
        val rec = File(app.filesDir, "crash.txt").apply { delete() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child gets this JVM's class and library paths so that it loads the same native
        // library, and its JVM error log goes to the cache folder.
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-XX:ErrorFile=" + File(app.cacheDir, "hs_err.log").path, CrashChild::class.java.name, rec.path)
            .redirectErrorStream(true).redirectOutput(File(app.cacheDir, "child.log")).start()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        // A non-zero exit shows that the crash, not a normal return, ended the child.
        assertTrue(p.exitValue() != 0)
        assertTrue(rec.readText().startsWith("native crash sig=11"))
        // Cleared so that a crash_file event can come only from this MainActivity start.
        RecordingWebView.scripts.clear()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertTrue(RecordingWebView.events().any { it.contains("crash_file") && it.contains("native crash sig=11") })
        NativeCall.destroy()
    }
}
