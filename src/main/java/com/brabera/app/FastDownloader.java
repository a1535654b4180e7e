/*
 * Downloads an APK on a background thread and hands it to the system installer. The code probes
 * the candidate URLs in order for a total size and range support, then fetches the file either as
 * eight ranged parts written in parallel into one preallocated file or as one plain stream. If
 * that fails, it retries once against the last candidate, checks the file length against the
 * probed size, and opens the installer. The static counters are shared by the worker threads and
 * the polling loop and reset per run. Every status update reuses one notification id, so each
 * replaces the last.
 */
package com.brabera.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 多线程分片下载 APK 并安装。
 * 先 Range 探测（同时判断是否真支持分片），支持才多线程；
 * 否则对该 URL 单线程整流下载。任一步失败返回 false，并提示用浏览器下载。
 */
public class FastDownloader {

    /**
     * Number of ranged parts and worker threads; the last part also takes the remainder of the
     * division.
     */
    private static final int CHUNK_COUNT = 8;
    private static final int BUFFER_SIZE = 32 * 1024;
    private static final int NOTIFICATION_ID = 5201;
    private static final String CHANNEL_ID = "upd";

    /**
     * Bytes written so far in the current attempt, summed across all worker threads; chunk adds
     * bytes as it writes and subtracts them again when its range fails.
     */
    private static final AtomicLong done = new AtomicLong(0);
    /**
     * Expected size of the file being fetched, reset by start and overwritten when a probe or
     * response reports a size.
     */
    private static volatile long total = 0;
    /**
     * Volatile so isRunning on another thread sees the value set by start and cleared by the
     * worker thread.
     */
    private static volatile boolean running = false;

    public static boolean isRunning() { return running; }

    public static void start(final Context ctx, final String[] urls, final String version) {
        // Returns silently when a download is already under way or there are no candidates.
        if (running || urls == null || urls.length == 0) return;
        running = true;
        done.set(0);
        total = 0;
        // The application context outlives any activity passed in, so it is the one handed to the
        // background thread.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                // Any throwable from the download counts as failure and falls through to the
                // failure notice.
                try { ok = FastDownloader.run(app, urls, version); } catch (Throwable t) { ok = false; }
                // Cleared before the failure notice, so a new start is accepted as soon as the
                // attempt ends.
                running = false;
                if (!ok) {
                    note(app, "更新下载失败", "请用浏览器打开 www.app-download.example 下载", 0, 0);
                }
            }
        }).start();
    }

    /** 返回是否成功 */
    private static boolean run(Context ctx, String[] urls, String version) {
        // 1) 探测：找第一个可用 URL，拿到总大小 + 是否支持分片
        long size = -1;
        boolean ranges = false;
        String probeUrl = null;
        // Takes the first non-empty URL whose probe reports a positive size, e.g. {"", A, B} where
        // A's probe returns null and B reports 5000000 bytes gives probeUrl B.
        for (String u : urls) {
            if (u == null || u.isEmpty()) continue;
            long[] r = probe(u);
            if (r != null && r[0] > 0) { size = r[0]; ranges = (r[1] == 1); probeUrl = u; break; }
        }
        if (probeUrl == null) return false;

        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) dir = ctx.getFilesDir();
        // A version of "2.8" gives upd_2.8.apk; a null or empty version gives upd_latest.apk.
        File out = new File(dir, "upd_" + (version == null || version.isEmpty() ? "latest" : version) + ".apk");
        if (out.exists()) out.delete();

        total = size;
        // With max 0 this notice shows no progress bar and is not marked ongoing.
        note(ctx, "正在下载 v" + version, "0% · " + mb(size), 0, 0);

        boolean ok;
        if (ranges && size > 0) {
            // 2) 多线程分片，失败再对同一 URL 单线程整流
            ok = parallel(ctx, probeUrl, out, size, version);
            // The single-stream retry truncates and rewrites the whole file, so the partial
            // parallel result does not matter.
            if (!ok) ok = single(ctx, probeUrl, out, size, version);
        } else {
            // 不支持分片：对该 URL 单线程整流
            ok = single(ctx, probeUrl, out, size, version);
        }
        // 探测 URL 下载失败时，再用最后一个候选（兜底站）下载
        if (!ok && !probeUrl.equals(urls[urls.length - 1])) {
            String fb = urls[urls.length - 1];
            long[] r2 = probe(fb);
            if (r2 != null && r2[0] > 0) {
                size = r2[0]; total = size;
                ok = (r2[1] == 1) ? parallel(ctx, fb, out, r2[0], version) : single(ctx, fb, out, r2[0], version);
            }
        }
        if (!ok) return false;
        // 大小校验（有总大小时）
        if (size > 0 && out.length() != size) return false;

        note(ctx, "下载完成", "点击安装 v" + version, 100, 100);
        // Success is reported even when install only opens the permission settings.
        install(ctx, out);
        return true;
    }

    // 返回 [totalBytes, rangeSupported(1/0)] ,失败返回 null
    private static long[] probe(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            // Asks for the first 1024 bytes only: a server honouring it answers 206 with "bytes
            // 0-1023/5000000", giving size 5000000; one ignoring it answers 200, and the size
            // comes from Content-Length.
            c.setRequestProperty("Range", "bytes=0-1023");
            c.setRequestProperty("User-Agent", "NightMeet/2.7.5");
            int code = c.getResponseCode();
            if (code != 200 && code != 206) return null;
            String cr = c.getHeaderField("Content-Range"); // bytes 0-1023/total
            long size = -1;
            if (cr != null && cr.contains("/")) {
                try { size = Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1).trim()); } catch (Exception ignore) {}
            }
            if (size <= 0) size = c.getContentLengthLong();
            if (size <= 0) return null;
            // Ranges count as supported on a 206 answer or whenever an Accept-Ranges header is
            // present.
            boolean ranges = (code == 206) || (c.getHeaderField("Accept-Ranges") != null);
            return new long[]{size, ranges ? 1 : 0};
        } catch (Throwable t) {
            return null;
        } finally {
            // The connection is dropped without reading the body, so at most the probe's headers
            // are used.
            if (c != null) c.disconnect();
        }
    }

    // 多线程：预分配文件，逐线程 Range 下载到同一 out；校验总和
    private static boolean parallel(final Context ctx, final String url,
                                    final File out, final long size, final String version) {
        final boolean[] fail = new boolean[CHUNK_COUNT];
        Thread[] ts = new Thread[CHUNK_COUNT];
        // 预分配（让 RandomAccessFile 稳定随机写）
        try {
            RandomAccessFile raf = new RandomAccessFile(out, "rw");
            // Setting the final length up front lets every thread seek to its own offset and write
            // there independently.
            raf.setLength(size);
            raf.close();
        } catch (Throwable t) {
            return false;
        }
        done.set(0); // 前一次尝试计过的字节不算
        // For 1000003 bytes each part is 125000: part 0 covers 0-124999 and part 6 covers
        // 750000-874999. Part 7 covers 875000-1000002, which is 125003 bytes.
        final long chunk = size / CHUNK_COUNT;
        for (int i = 0; i < CHUNK_COUNT; i++) {
            final long start = i * chunk;
            final long end = (i == CHUNK_COUNT - 1) ? (size - 1) : (start + chunk - 1);
            final int idx = i;
            Thread th = new Thread(new Runnable() {
                @Override public void run() {
                    boolean ok = false;
                    // A failed try has already rolled its bytes out of done, so a retry adds them
                    // back from zero.
                    for (int k = 0; k < 2; k++) { // 每个分片最多尝试2次
                        if (chunk(url, out, start, end)) { ok = true; break; }
                    }
                    // Each thread writes only its own index; the flags are read after all threads
                    // have finished.
                    if (!ok) fail[idx] = true;
                }
            });
            ts[i] = th;
            th.start();
        }
        long lastNotify = 0;
        // 等待 + 进度
        while (true) {
            // Polls every 400 ms. Once no worker is alive, any failed part means failure;
            // otherwise success needs every byte to have been counted.
            boolean alive = false;
            for (Thread th : ts) if (th != null && th.isAlive()) { alive = true; break; }
            if (!alive) {
                for (boolean f : fail) if (f) return false;
                return done.get() >= size;
            }
            // An interrupt is ignored and the loop keeps waiting.
            try { Thread.sleep(400); } catch (InterruptedException e) {}
            long d = done.get();
            // Updates when progress has grown by more than a fortieth of the size since the last
            // update, e.g. just over 1 MB for a 40 MB file, or when it is complete.
            if (d - lastNotify > size / 40 || d == size) {
                // Capped at 99 so that only the final "complete" notice shows 100.
                int p = (int) Math.min(99, 100 * d / size);
                note(ctx, "正在下载 v" + version, p + "% · " + mb(d) + " / " + mb(size), p, 100);
                lastNotify = d;
            }
        }
    }

    private static boolean chunk(String url, File out, long start, long end) {
        HttpURLConnection c = null;
        RandomAccessFile raf = null;
        long got = 0; // 本次写入的字节,失败时从进度里退回
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Range", "bytes=" + start + "-" + end);
            c.setRequestProperty("User-Agent", "NightMeet/2.7.5");
            int code = c.getResponseCode();
            // Only a partial answer is accepted; a 200 would stream the file from byte 0 into this
            // part's offset.
            if (code != 206) return false;
            InputStream in = c.getInputStream();
            raf = new RandomAccessFile(out, "rw");
            raf.seek(start);
            byte[] buf = new byte[BUFFER_SIZE];
            long remain = end - start + 1;
            int n;
            // Each read is bounded by what is left of the range, so extra bytes from the server
            // are never written past end.
            while (remain > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, remain))) > 0) {
                raf.write(buf, 0, n);
                remain -= n;
                got += n;
                done.addAndGet(n);
            }
            in.close();
            // A stream that ends early rolls back this try's bytes; the data on disk stays and is
            // overwritten by a retry at the same offset.
            if (remain != 0) done.addAndGet(-got);
            return remain == 0;
        } catch (Throwable t) {
            // The same rollback applies when reading or writing throws midway.
            done.addAndGet(-got);
            return false;
        } finally {
            try { if (raf != null) raf.close(); } catch (Exception ignore) {}
            if (c != null) c.disconnect();
        }
    }

    // 单线程整流下载（不支持分片或分片失败时用）
    private static boolean single(Context ctx, String url, File out, long expected, String version) {
        HttpURLConnection c = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "NightMeet/2.7.5");
            int code = c.getResponseCode();
            // No Range header is sent, so only a full 200 answer is accepted.
            if (code != 200) return false;
            // Prefers the response's Content-Length and falls back to the probed size when the
            // server gives none.
            long total = c.getContentLengthLong();
            if (total <= 0) total = expected;
            if (total > 0) FastDownloader.total = total;
            in = c.getInputStream();
            fos = new FileOutputStream(out);
            byte[] buf = new byte[BUFFER_SIZE];
            long d = 0;
            // Starting at -1 makes the first chunk trigger a 0% update; after that, an update
            // happens only when the whole percent changes, so there are at most about 100.
            long lastNotify = -1;
            int n;
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
                d += n;
                done.set(d);
                if (total > 0) {
                    int p = (int) Math.min(99, 100 * d / total);
                    if (p != lastNotify) {
                        note(ctx, "正在下载 v" + version, p + "% · " + mb(d) + " / " + mb(total), p, 100);
                        lastNotify = p;
                    }
                }
            }
            fos.flush();
            // An early end of stream still returns true; run's length check decides whether the
            // file is complete.
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try { if (fos != null) fos.close(); } catch (Exception ignore) {}
            try { if (in != null) in.close(); } catch (Exception ignore) {}
            if (c != null) c.disconnect();
        }
    }

    private static void install(Context ctx, File file) {
        try {
            // From API 26 the user must allow this app to install packages; when not yet allowed,
            // the code opens that settings page for this package and returns without starting the
            // installer.
            if (android.os.Build.VERSION.SDK_INT >= 26 && !ctx.getPackageManager().canRequestPackageInstalls()) {
                Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName()));
                s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(s);
                return;
            }
            // FileProvider turns the private file into a content URI under the authority package
            // name plus ".fileprovider"; it throws if no such provider covers the file, and the
            // catch absorbs that.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the context is not an activity, and the read grant lets
            // the installer open the URI.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(i);
        } catch (Throwable t) { /* 静默 */ }
    }

    /**
     * 5242880 bytes gives "5.0MB"; zero or negative gives "0MB".
     */
    private static String mb(long b) {
        if (b <= 0) return "0MB";
        return String.format("%.1fMB", b / 1048576.0);
    }

    /**
     * Builds the one shared download notification; any failure is ignored so that progress
     * reporting never stops a download.
     */
    private static void note(Context ctx, String title, String text, int p, int max) {
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder b;
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // Called on every update; creating a channel whose id already exists leaves that
                // channel in place.
                nm.createNotificationChannel(new android.app.NotificationChannel(
                        CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW));
                b = new Notification.Builder(ctx, CHANNEL_ID);
            } else {
                b = new Notification.Builder(ctx);
            }
            b.setSmallIcon(android.R.drawable.stat_sys_download)
             .setContentTitle(title)
             .setContentText(text)
             .setOngoing(max > 0 && p < 100);
            // With max 0 no bar is drawn, as in the start and failure notices.
            if (max > 0) b.setProgress(max, p, false);
            nm.notify(NOTIFICATION_ID, b.build());
        } catch (Throwable t) {}
    }
}
