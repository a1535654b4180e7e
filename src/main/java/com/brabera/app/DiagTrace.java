/*
 * Appends one line, the current epoch milliseconds, a space and the message, to trace.txt in the
 * app's internal files directory, and swallows every error so that logging never throws into the
 * caller.
 */
package com.brabera.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/** 诊断：把带时间戳的一行追加写入 files/trace.txt */
public class DiagTrace {
    /**
     * Synchronized on the class, so lines from concurrent callers are written whole, one after
     * another.
     */
    public static synchronized void log(Context c, String msg) {
        FileOutputStream os = null;
        try {
            File f = new File(c.getFilesDir(), "trace.txt");
            os = new FileOutputStream(f, true);
            os.write((System.currentTimeMillis() + " " + msg + "\n").getBytes("UTF-8"));
        } catch (Throwable ignored) {
        } finally {
            try { if (os != null) os.close(); } catch (Throwable ignored) {}
        }
    }
}
