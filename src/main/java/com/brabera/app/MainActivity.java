/*
 * Hosts one full-screen WebView that shows the site's H5 pages and connects them to native
 * features. onCreate first sends any crash trace left by the previous run, then installs a crash
 * handler that writes the next one. It requests the missing runtime permissions, configures the
 * WebView with two JavaScript interfaces, and loads about:blank followed 800 ms later by the real
 * URL, which a deep link can change. Bridge methods run on the WebView's JavaBridge thread and
 * post to the UI thread, or block on a FutureTask, when they touch the WebView or the window.
 * Lifecycle methods keep NativeCall attached, and skip tearing it down while a call is active.
 */
package com.brabera.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MainActivity extends Activity {
    /**
     * Created in onCreate. The null checks in evalJs, the key handler and the lifecycle methods
     * cover calls that arrive before it exists or after destruction.
     */
    private WebView webView;
    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final int FILE_CHOOSER_REQUEST_CODE = 2001;
    /**
     * Holds the WebView's pending file-chooser callback from onShowFileChooser until
     * onActivityResult answers it. It is null whenever no chooser is open.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Static handle set to the newest instance at the top of onCreate so other classes can reach
     * the activity. Nothing in this class clears it.
     */
    public static MainActivity inst;
    /**
     * Black FrameLayout behind the transparent WebView. It also posts the delayed load of the real
     * page.
     */
    private android.widget.FrameLayout rootLayout;

    // Runs JS in the H5 page on the UI thread.
    public void evalJs(final String js) {
        runOnUiThread(new Runnable() { public void run() {
            // The result callback is null, so anything the script returns is discarded. Errors are
            // swallowed, and so is a null webView.
            try { if (webView != null) webView.evaluateJavascript(js, null); } catch (Exception ignored) {}
        }});
    }

    // 启动时先读上次落盘的崩溃文件并上报
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any other startup work, so code that reads inst during startup sees this
        // instance.
        inst = this;
        try { DiagTrace.log(this, "oncreate start sdk=" + android.os.Build.VERSION.SDK_INT); } catch (Throwable t) {}
        try {
            // crash.txt in internal storage carries a trace from the uncaught handler of an
            // earlier process into this one. It is reported as "crash_file" and then deleted, so
            // each trace is sent once.
            java.io.File cf = new java.io.File(getFilesDir(), "crash.txt");
            if (cf.exists()) {
                java.io.FileInputStream fis = new java.io.FileInputStream(cf);
                // The buffer is capped at 4096 bytes. The handler stores at most 4000 characters,
                // and multi-byte UTF-8 text can exceed 4096 bytes, so such a trace is cut short
                // here.
                byte[] b = new byte[(int) Math.min(cf.length(), 4096)];
                int rn = fis.read(b); fis.close();
                String stk = new String(b, 0, rn, "UTF-8");
                // A failed report is swallowed on its own, so the delete on the next line still
                // runs.
                try { NativeCall.INSTANCE.crash("crash_file", stk); } catch (Throwable e) {}
                cf.delete();
            }
        } catch (Throwable e) {}
        // 捕获未处理异常：先把堆栈落盘+上报，再交还系统默认处理
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // LiveKit RTCMetricsManager 在 track 释放后仍可能抛 "MediaStreamTrack has been disposed"。
            // 只匹配这一个类+消息(且不在主线程)时吸收,其余一切崩溃原样走默认handler。
            private boolean isMetricsDisposed(Throwable t) {
                try {
                    // All three tests must pass: the exception is an IllegalStateException, its
                    // message contains the disposed-track text, and some stack frame's class name
                    // contains the metrics-manager name. Any exception thrown during the check
                    // yields false.
                    if (!(t instanceof IllegalStateException)) return false;
                    String m = t.getMessage(); if (m == null || !m.contains("MediaStreamTrack has been disposed")) return false;
                    StackTraceElement[] el = t.getStackTrace(); for (StackTraceElement e : el) { String c = e.getClassName(); if (c != null && c.contains("io.livekit.android.room.metrics.RTCMetricsManager")) return true; } return false;
                } catch (Throwable x) { return false; }
            }
            @Override public void uncaughtException(Thread t, Throwable e) {
                // A matching exception on the main thread still counts as a real crash. Only
                // background-thread occurrences are absorbed.
                boolean ignore = isMetricsDisposed(e) && t != android.os.Looper.getMainLooper().getThread();
                try {
                    java.io.StringWriter sw = new java.io.StringWriter();
                    e.printStackTrace(new java.io.PrintWriter(sw));
                    String stk = sw.toString();
                    // The trace is capped at 4000 characters. For example, a 9000-character trace
                    // keeps only its first 4000.
                    if (stk.length() > 4000) stk = stk.substring(0, 4000);
                    if (ignore) {   // 已知误报：仅上报，不落盘，也不交还系统
                        try { NativeCall.INSTANCE.crash("metrics_ignored:" + t.getName(), stk); } catch (Throwable ignore3) {}
                        // Returning without calling prev lets the failing thread end while the
                        // process keeps running, and nothing is written to disk.
                        return;
                    }
                    // 真崩才落盘（下次启动上报）
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(new java.io.File(getFilesDir(), "crash.txt"));
                    fos.write(stk.getBytes("UTF-8")); fos.close();
                    NativeCall.INSTANCE.crash("uncaught:" + t.getName(), stk);
                } catch (Throwable ignore2) {}
                // This sits outside the try, so a real crash reaches the previous handler even
                // when writing or reporting failed.
                if (prev != null) prev.uncaughtException(t, e);
            }
        });

        // 保持屏幕常亮 + 请求所需权限
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runtime permissions exist only from API 23. Only permissions not yet granted are
        // collected, so a fully granted install sees no dialog.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            java.util.ArrayList<String> need = new java.util.ArrayList<>();
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.CAMERA);
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.RECORD_AUDIO);
            if (android.os.Build.VERSION.SDK_INT >= 33) { // POST_NOTIFICATIONS is a runtime permission from Android 13
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            // From API 33 image and video reads use separate media permissions. Earlier versions
            // use READ_EXTERNAL_STORAGE instead.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.READ_MEDIA_IMAGES);
                if (checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.READ_MEDIA_VIDEO);
            } else {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            // Results arrive in onRequestPermissionsResult under code 100. requestAudioPermission
            // reuses the same code.
            if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }

        try { DiagTrace.log(this, "before new WebView"); } catch (Throwable t) {}
        webView = new WebView(this);
        try { DiagTrace.log(this, "after new WebView"); } catch (Throwable t) {}
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets audio and video start from script without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Cookies are accepted here and flushed to storage after every page finishes, so a session
        // survives a process restart.
        CookieManager.getInstance().setAcceptCookie(true);

        // Both objects are exposed to every page this WebView loads. That is why the credential
        // getters check the current page with ownPageShown.
        webView.addJavascriptInterface(new Bridge(), "AndroidBridge");
        webView.addJavascriptInterface(new NativeBridge(), "AndroidNativeCall");
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String u) {
                try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
                // History is cleared after each http(s) page finishes, which also drops the
                // about:blank entry. In-page going back is therefore left to the H5 handler that
                // onKeyDown calls.
                try { if (u != null && u.startsWith("http")) v.clearHistory(); } catch (Throwable ignored) {}
            try { DiagTrace.log(MainActivity.this, "page_finished " + u); } catch (Throwable t) {}
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // A null URL is left to the WebView.
                if (url == null) return false;
                // 支付宝(alipays://)/微信(weixin://) 等第三方协议交给系统外跳。返回 true=拦截不让WebView加载。
                if (url.startsWith("alipays://") || url.startsWith("alipay://") || url.startsWith("weixin://") || url.startsWith("wechat://")) {
                    try {
                        // The listed payment-app and messaging-app schemes are opened through
                        // ACTION_VIEW. Returning true keeps the WebView from trying to load them.
                        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Activity 外起需此 flag
                        startActivity(it);
                        return true;
                    } catch (Exception e) {
                        // 未安装支付宝/微信: 当前页是 http(s) 时交给系统浏览器打开
                        try {
                            // When no app handles the scheme, the current http(s) page is reopened
                            // in an external app, otherwise a toast is shown. True is returned in
                            // every case.
                            String pageUrl = v.getUrl();
                            if (pageUrl != null && (pageUrl.startsWith("http://") || pageUrl.startsWith("https://"))) {
                                Intent h = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
                                h.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(h);
                            } else {
                                android.widget.Toast.makeText(v.getContext(), "未安装支付宝/微信，请先安装后重试", android.widget.Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e2) {
                            android.widget.Toast.makeText(v.getContext(), "支付唤起失败，请重试", android.widget.Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                return false; // 其余一律交给 WebView 自己加载
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // 本站 H5 请求的权限(如 getUserMedia)授予,其它来源一律拒绝
            @Override public void onPermissionRequest(final PermissionRequest request) {
                // The grant or deny runs on the UI thread. The origin must pass isOwnSite, meaning
                // https plus the own host, and then every requested resource is granted.
                runOnUiThread(() -> { if (isOwnSite(String.valueOf(request.getOrigin()))) request.grant(request.getResources()); else request.deny(); });
            }
            // support <input type="file"> — open system file/camera chooser
            @Override public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // An earlier callback still waiting is answered with null first, so it is not left
                // open when the new one replaces it.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = cb;
                try {
                    Intent intent = params.createIntent();
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                } catch (Exception e) {
                    // If no activity can handle the chooser intent, the field is cleared and false
                    // is returned, telling the WebView the callback will not be invoked.
                    filePathCallback = null; return false;
                }
                return true;
            }
        });
        // WebView 默认不处理文件下载: APK 交给 FastDownloader,其余交给系统打开
        webView.setDownloadListener(new android.webkit.DownloadListener() {
            @Override public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
                try {
                    // The extension check lowercases the URL first, so ".APK" also matches.
                    if (url != null && url.toLowerCase().endsWith(".apk")) {
                        // 镜像节点优先,其次本站原链接(别的站只取文件名)
                        String fn = url.substring(url.lastIndexOf('/') + 1);
                        if (fn.contains("?")) fn = fn.substring(0, fn.indexOf('?'));
                        // A URL on the own site is kept as is. For any other host only the file
                        // name is reused, under the own site's media path.
                        String primary = isOwnSite(url) ? url : ("https://www.app.example/media/" + fn);
                        String mirror = "http://203.0.113.10:8089/media/" + fn;
                        // The mirror URL is passed before the primary one. The label strips
                        // "SocialApp-" and ".apk", so the example above gives "1.2.3".
                        FastDownloader.start(MainActivity.this, new String[]{mirror, primary}, fn.replace("SocialApp-", "").replace(".apk", ""));
                        return;
                    }
                } catch (Throwable ignore) {}
                // Non-APK downloads, and APK downloads whose setup threw, are handed to any app
                // that can view the URL. A toast is shown when that fails.
                try { Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(it); }
                catch (Exception e) { android.widget.Toast.makeText(MainActivity.this, "请用手机浏览器打开 www.app.example 下载", android.widget.Toast.LENGTH_LONG).show(); }
            }
        });
        try { DiagTrace.log(this, "after config reinstall"); } catch (Throwable t) {}
        rootLayout = new android.widget.FrameLayout(this);
        // The black root shows through the transparent WebView while pages load.
        rootLayout.setBackgroundColor(0xFF000000);
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        rootLayout.addView(webView, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        // The version check spawns its own thread, so it does not block startup.
        try { checkUpdateAtBoot(); } catch (Throwable t) {}
        setContentView(rootLayout);
        try { DiagTrace.log(this, "after setcontent"); } catch (Throwable t) {}
        // Wrapped in try so that a failure in NativeCall cannot stop the page from loading.
        try { NativeCall.INSTANCE.attach(this, webView, null, null); DiagTrace.log(this, "after attach (boot sent)"); } catch (Throwable t) {}

        // The v parameter is the current time in milliseconds, so each launch requests a distinct
        // URL.
        String url = "https://www.app.example/?v=" + System.currentTimeMillis();
        // 冷启动深链: .html 页面直接加载,并把 v 加到它身上
        Intent bi = getIntent();
        if (bi != null && bi.getData() != null) {
            Uri bd = bi.getData();
            String bdPath = bd.getPath() == null ? "" : bd.getPath();
            String bdScheme = bd.getScheme() == null ? "" : bd.getScheme().toLowerCase();
            // A deep link counts as the own site for http or https with a case-insensitive host
            // match.
            boolean ownSite = ("https".equals(bdScheme) || "http".equals(bdScheme))
                    && "www.app.example".equalsIgnoreCase(bd.getHost());
            if (ownSite && bdPath.endsWith(".html")) {
                // The v parameter is appended with "?" or "&" depending on whether a query already
                // exists. For example, "…/a.html" becomes "…/a.html?v=123" and "…/a.html?x=1"
                // becomes "…/a.html?x=1&v=123".
                url = bd.toString() + (bd.getQuery() == null ? "?" : "&") + "v=" + System.currentTimeMillis();
            }
            // 抓取邀请 uid 存起来
            String inv = bd.getQueryParameter("invite");
            // The invite check applies to any deep link, whatever its scheme or host. Because it
            // runs later, it replaces the .html URL chosen above.
            if (inv != null && !inv.trim().isEmpty()) {
                // Mode 0 is MODE_PRIVATE. getInviteUid reads this value back for the page.
                getSharedPreferences("invite", 0).edit().putString("uid", inv.trim()).apply();
                url = "https://www.app.example/?invite=" + Uri.encode(inv.trim()) + "&v=" + System.currentTimeMillis();
            }
        }
        // 先加载空白页,800ms 后再加载真页面
        try { DiagTrace.log(this, "load about:blank"); } catch (Throwable t) {}
        webView.loadUrl("about:blank");
        final String finalRealUrl = url;
        // Runs 800 ms after the blank load. A failure here is swallowed, which leaves the WebView
        // on about:blank.
        rootLayout.postDelayed(new Runnable() { @Override public void run() {
            try { DiagTrace.log(MainActivity.this, "blank_survived"); DiagTrace.log(MainActivity.this, "load real url"); webView.loadUrl(finalRealUrl); } catch (Throwable t) {}
        }}, 800L);
        // Started at every launch. saveToken later restarts the same service with the RECONNECT
        // action.
        startPushService();
        // Hides the status and navigation bars from the start. setFullScreen can change this
        // later.
        webView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // 本站(https://www.app.example)的地址
    private static boolean isOwnSite(String url) {
        Uri u = url == null ? null : Uri.parse(url);
        return u != null && "https".equals(u.getScheme()) && "www.app.example".equalsIgnoreCase(u.getHost());
    }

    // 当前页是否本站: 桥方法跑在 JavaBridge 线程,WebView 只能在 UI 线程读
    private boolean ownPageShown() {
        // The bridge thread waits in get() while getUrl runs on the UI thread. Called from the UI
        // thread, runOnUiThread runs the task at once, so get() does not wait. Any failure gives
        // false.
        java.util.concurrent.FutureTask<String> f = new java.util.concurrent.FutureTask<>(() -> webView.getUrl());
        runOnUiThread(f);
        try { return isOwnSite(f.get()); } catch (Exception e) { return false; }
    }

    private void startPushService() {
        try {
            final Intent svc = new Intent(this, PushService.class);
            // From API 26 a service started from here goes through startForegroundService.
            // Failures are swallowed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) startForegroundService(svc); else startService(svc);
        } catch (Exception e) {
        }
    }

    private void checkUpdateAtBoot() {
        // The request runs off the UI thread. A network error, an error status or bad JSON is
        // caught by the outer Throwable handler, so no dialog appears.
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL("https://www.app.example/api/version");
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) url.openConnection();
                c.setConnectTimeout(6000); c.setReadTimeout(6000);
                StringBuilder sb = new StringBuilder(); String line;
                try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream(), "utf-8"))) {
                    while ((line = r.readLine()) != null) sb.append(line);
                } finally { c.disconnect(); }
                org.json.JSONObject j = new org.json.JSONObject(sb.toString());
                // A missing "version" gives "", which compareVersion reads as 0, so it never beats
                // a nonzero installed version.
                final String ver = j.optString("version", "");
                String cur = "0";
                // Falls back to "0" when the package lookup fails or versionName is null.
                try { String installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; if (installed != null) cur = installed; } catch (Exception ex) {}
                if (compareVersion(ver, cur) > 0) {
                    final String curv = cur;
                    runOnUiThread(() -> {
                        try {
                            // Inside the lambda, this is the activity. If the activity can no
                            // longer show a dialog, the error is swallowed.
                            new android.app.AlertDialog.Builder(this)
                                .setTitle("发现新版本 v" + ver)
                                .setMessage("当前 v" + curv + "。新版修复进入就闪退/黑屏与卡顿，下载已改走国内节点（约 10 秒完成）。")
                                .setPositiveButton("立即更新", (d, w) -> {
                                    // 就地下载: 镜像节点优先,其次主站
                                    String fn = "SocialApp-" + ver + ".apk";
                                    String mirror = "http://203.0.113.10:8089/media/" + fn;
                                    String primary = "https://www.app.example/media/" + fn;
                                    FastDownloader.start(this, new String[]{mirror, primary}, ver);
                                    android.widget.Toast.makeText(this, "正在下载 v" + ver + "，完成后自动弹安装", android.widget.Toast.LENGTH_SHORT).show();
                                })
                                .setNegativeButton("稍后", null).show();
                        } catch (Throwable t) {}
                    });
                }
            } catch (Throwable t) {}
        }).start();
    }

    /**
     * Compares dot-separated segments numerically, treating missing segments as 0 and null as "0".
     * For example, "1.10" vs "1.9" gives 1, "1.2" vs "1.2.0" gives 0, and "2.0-beta" vs "2.0"
     * gives 0.
     */
    private int compareVersion(String a, String b) {
        if (a == null) a = "0"; if (b == null) b = "0";
        String[] x = a.split("\\."), y = b.split("\\.");
        int n = Math.max(x.length, y.length);
        for (int i = 0; i < n; i++) {
            int xi = i < x.length ? parseLeadingNumber(x[i]) : 0;
            int yi = i < y.length ? parseLeadingNumber(y[i]) : 0;
            if (xi != yi) return xi > yi ? 1 : -1;
        }
        return 0;
    }

    private int parseLeadingNumber(String s) {
        try {
            // Reads only the leading digits. "3rc1" gives 3, "rc1" gives 0, and a digit run too
            // large for int throws inside parseInt and gives 0.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\d+").matcher(s == null ? "0" : s);
            return m.find() ? Integer.parseInt(m.group()) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    // 接住深链: 带 invite 时记下并重新加载首页
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only invite links are acted on while the activity is running. Other deep links,
        // including .html pages, are ignored here.
        if (intent != null && intent.getData() != null && webView != null) {
            String inv = intent.getData().getQueryParameter("invite");
            if (inv != null && !inv.trim().isEmpty()) {
                getSharedPreferences("invite", 0).edit().putString("uid", inv.trim()).apply();
                webView.loadUrl("https://www.app.example/?invite=" + Uri.encode(inv.trim()) + "&v=" + System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // A cancelled request delivers empty arrays, so the loop does nothing. The break
            // limits this to one toast even when both camera and microphone are denied. Other
            // denied permissions are silent.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                        && (Manifest.permission.CAMERA.equals(permissions[i]) || Manifest.permission.RECORD_AUDIO.equals(permissions[i]))) {
                    Toast.makeText(this, "请允许摄像头和麦克风权限，否则视频通话没有声音、也看不到自己", Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    }

    // result callback for <input type="file"> chooser
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // Returning early when no chooser is pending also skips the super call for this
            // request code.
            if (filePathCallback == null) return;
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                // Multi-select results arrive in ClipData and take priority. A single pick arrives
                // in getData. A cancel or empty result leaves results null, which the WebView
                // reads as nothing chosen.
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    results = new Uri[n];
                    for (int i = 0; i < n; i++) results[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    results = new Uri[]{ data.getData() };
                }
            }
            filePathCallback.onReceiveValue(results);
            // Cleared after answering, so the callback receives exactly one value.
            filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ask H5 to close whatever it has open; only move the task to back when H5 has nothing to close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView == null) return super.onKeyDown(keyCode, event);
            try {
                // The page's answer comes back asynchronously as a JSON-encoded string, such as
                // "\"1\"", so the check below uses contains rather than equals.
                webView.evaluateJavascript(
                    "(function(){try{return (window.__appBackPressed && window.__appBackPressed()) ? '1' : '0';}catch(e){return '0';}})()",
                    new ValueCallback<String>() { public void onReceiveValue(String v) {
                        if (v != null && v.contains("1")) return; // H5 已处理返回
                        MainActivity.this.runOnUiThread(new Runnable() { public void run() {
                            // Moving the task back keeps the activity and WebView alive instead of
                            // finishing them.
                            try { moveTaskToBack(true); } catch (Throwable ignore) {} // 不 finish
                        }});
                    }});
                // The key is consumed at once, before the page has answered.
                return true;
            } catch (Throwable t) { return super.onKeyDown(keyCode, event); }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        // re-attach native call when no call is active
        try { if (webView != null && !NativeCall.INSTANCE.isCallActive()) NativeCall.INSTANCE.attach(MainActivity.this, webView, null, null); } catch (Throwable ignore) {}
        try { DiagTrace.log(this, "onResume"); } catch (Throwable t) {}
    }

    @Override protected void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override protected void onDestroy() {
        // keep native call alive if a call is active
        try { if (!NativeCall.INSTANCE.isCallActive()) NativeCall.INSTANCE.destroy(); } catch (Throwable ignore) {}
        if (webView != null) { webView.destroy(); }
        super.onDestroy();
    }

    private class Bridge {
        @JavascriptInterface
        public void saveToken(String username, String token) {
            // Both values must be non-null. They are stored in the "push" preferences, then the
            // push service is sent a RECONNECT intent.
            if (username == null || token == null) return;
            getSharedPreferences("push", MODE_PRIVATE)
                .edit().putString("username", username).putString("token", token).apply();
            try {
                final Intent rc = new Intent(MainActivity.this, PushService.class);
                rc.setAction("RECONNECT");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) startForegroundService(rc); else startService(rc);
            } catch (Exception e) {
            }
        }
        // 保存账号密码(明文)
        @JavascriptInterface
        public void saveCred(String u, String p) {
            // Null values are stored as "", so the getters return "" in both the null and the
            // missing case.
            getSharedPreferences("auth", MODE_PRIVATE).edit().putString("user", u == null ? "" : u).putString("pass", p == null ? "" : p).apply();
        }
        // 只交给本站页面
        @JavascriptInterface
        public String getCredUser() {
            // Returns the stored user only while the shown page is on the own https site,
            // otherwise "". getCredPass applies the same check.
            return ownPageShown() ? getSharedPreferences("auth", MODE_PRIVATE).getString("user", "") : "";
        }
        @JavascriptInterface
        public String getCredPass() {
            return ownPageShown() ? getSharedPreferences("auth", MODE_PRIVATE).getString("pass", "") : "";
        }
        // 退出登录时清掉保存的账号密码
        @JavascriptInterface
        public void clearCred() {
            // clear() removes every key in the "auth" preferences, not only user and pass.
            getSharedPreferences("auth", MODE_PRIVATE).edit().clear().apply();
        }
        // 取出启动时抓到的邀请人 uid
        @JavascriptInterface
        public String getInviteUid() {
            // Returns "" when no invite uid has been stored by onCreate or onNewIntent.
            return getSharedPreferences("invite", MODE_PRIVATE).getString("uid", "");
        }
        @JavascriptInterface
        public void clearInviteUid() {
            getSharedPreferences("invite", MODE_PRIVATE).edit().clear().apply();
        }

        // 判断录音权限是否已授予
        @JavascriptInterface
        public boolean hasAudioPermission() {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return true; // 6.0以下安装即授权
            return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }

        // 请求摄像头和麦克风权限(原生系统弹窗)
        @JavascriptInterface
        public void requestAudioPermission() {
            // Runs on the UI thread and does nothing below API 23. The result reaches
            // onRequestPermissionsResult under the shared code, so a denial shows the same toast.
            runOnUiThread(new Runnable() { public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    requestPermissions(new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, PERMISSION_REQUEST_CODE);
            }});
        }

        // 自动更新: H5 发现新版本后由原生下载 APK
        @JavascriptInterface
        public void downloadUpdate(String url, String version) {
            try {
                // 镜像节点优先,其次本站原链接(别的站只取文件名)
                String fn = ""; if (url != null) fn = url.substring(url.lastIndexOf('/') + 1);
                if (fn.contains("?")) fn = fn.substring(0, fn.indexOf('?'));
                String mirror = "http://203.0.113.10:8089/media/" + fn;
                String primary = isOwnSite(url) ? url : ("https://www.app.example/media/" + fn);
                // The label is taken from the file name, just as in the download listener.
                FastDownloader.start(MainActivity.this, new String[]{mirror, primary}, fn.replace("SocialApp-", "").replace(".apk", ""));
            } catch (Throwable t) { }
        }

        // 跳到系统"应用详情"页,引导用户手动开权限
        @JavascriptInterface
        public void openAppSettings() {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    // Opens this app's own details page in system settings.
                    Intent it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception ignore) {}
            }});
        }

        // 沉浸式全屏: on=true 隐藏状态栏和导航栏; on=false 恢复显示
        @JavascriptInterface
        public void setFullScreen(final boolean on) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    if (on) {
                        // On: the window's FULLSCREEN flag is set and the layout-stable,
                        // hide-navigation and sticky-immersive flags are applied to the WebView.
                        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        webView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    } else {
                        // Off: both the window flag and the WebView's UI flags are cleared,
                        // bringing the bars back.
                        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        webView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                } catch (Exception ignore) {}
            }});
        }
    }

    // H5 调用原生通话的桥(AndroidNativeCall)
    private class NativeBridge {
        // H5 用它判断: 原生桥是否就绪.
        @JavascriptInterface
        public boolean available() {
            // If NativeCall throws, the error is reported through note and true is still returned.
            try { return NativeCall.INSTANCE.available(); } catch (Throwable t) { note("available", t); return true; }
        }
        private void note(String where, Throwable t) {
            try {
                // Formats the error as "SimpleName: message" and reports it under "bridge_" plus
                // the method name. Reporting errors are swallowed.
                String d = t.getClass().getSimpleName() + ": " + t.getMessage();
                NativeCall.INSTANCE.report("bridge_" + where, d);
            } catch (Throwable ignore) {}
        }
        // 起原生通话界面(CallScreenActivity)
        @JavascriptInterface
        public void openCall(String room, String token, String url, String peer) {
            final String r = room, t = token, u = url, p = peer;
            // The launch runs on the UI thread, and null arguments become "" extras.
            runOnUiThread(new Runnable() { public void run() {
                try {
                    Intent it = new Intent(MainActivity.this, CallScreenActivity.class);
                    it.putExtra("room", r == null ? "" : r);
                    it.putExtra("token", t == null ? "" : t);
                    it.putExtra("url", u == null ? "" : u);
                    it.putExtra("peer", p == null ? "" : p);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                    NativeCall.INSTANCE.report("ui_launch", "startActivity ok");
                } catch (Throwable e) {
                    android.util.Log.e("NativeCall", "openCall fail " + e);
                    String reason = e.getClass().getSimpleName() + ": " + e.getMessage();
                    try { NativeCall.INSTANCE.report("open_fail", reason); } catch (Throwable ignore) {}
                    // The failure reason is passed to the page's __nativeOpenFail, if present, as
                    // a JSON-quoted string, so quotes in the message cannot break the script.
                    try { MainActivity.this.evalJs("window.__nativeOpenFail&&window.__nativeOpenFail(" + org.json.JSONObject.quote(reason) + ")"); } catch (Throwable ignore) {}
                }
            }});
        }
        @JavascriptInterface
        public void setMic(boolean on) {
            try { NativeCall.INSTANCE.setMic(on); } catch (Throwable e) { note("setMic", e); }
        }
        @JavascriptInterface
        public void setCam(boolean on) {
            try { NativeCall.INSTANCE.setCam(on); } catch (Throwable e) { note("setCam", e); }
        }
        @JavascriptInterface
        public void flip() {
            try { NativeCall.INSTANCE.flip(); } catch (Throwable e) { note("flip", e); }
        }
        @JavascriptInterface
        public void setRect(int bL, int bT, int bW, int w, int h, int l, int t, int r, int btm, int cid) {
            // The ten values are passed to NativeCall unchanged and in the same order.
            try { NativeCall.INSTANCE.setRect(bL, bT, bW, w, h, l, t, r, btm, cid); } catch (Throwable e) { note("setRect", e); }
        }


        // 同 openCall,另带头像 avatar
        @JavascriptInterface
        public void openCallEx(String room, String token, String url, String peer, String avatar) {
            final String r = room, t = token, u = url, p = peer, a = avatar;
            runOnUiThread(new Runnable() { public void run() {
                try {
                    Intent it = new Intent(MainActivity.this, CallScreenActivity.class);
                    it.putExtra("room", r == null ? "" : r);
                    it.putExtra("token", t == null ? "" : t);
                    it.putExtra("url", u == null ? "" : u);
                    it.putExtra("peer", p == null ? "" : p);
                    it.putExtra("avatar", a == null ? "" : a);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                    // The report records only whether an avatar was given, not the avatar itself.
                    NativeCall.INSTANCE.report("ui_launch_ex", "startActivity ok av=" + (a != null && !a.isEmpty()));
                } catch (Throwable e) {
                    android.util.Log.e("NativeCall", "openCallEx fail " + e);
                    String reason = e.getClass().getSimpleName() + ": " + e.getMessage();
                    try { NativeCall.INSTANCE.report("open_fail_ex", reason); } catch (Throwable ignore) {}
                    try { MainActivity.this.evalJs("window.__nativeOpenFail&&window.__nativeOpenFail(" + org.json.JSONObject.quote(reason) + ")"); } catch (Throwable ignore) {}
                }
            }});
        }
        @JavascriptInterface
        public void start(String room, String token, String url) {
            try { NativeCall.INSTANCE.start(room, token, url); }
            catch (Throwable t) { note("start", t); }
        }
        @JavascriptInterface
        public void stop() {
            try { NativeCall.INSTANCE.stop(); }
            catch (Throwable t) { note("stop", t); }
        }
        // 原生播放视频(VideoPlayerActivity)
        @JavascriptInterface
        public String playVideo(String url, String title, int free, int locked, long videoId) {
            try {
                Intent it = new Intent(MainActivity.this, VideoPlayerActivity.class);
                // Extras are passed exactly as received, nulls included. The page learns of
                // success through "1" or "0".
                it.putExtra("vurl", url); it.putExtra("vtitle", title); it.putExtra("vfree", free); it.putExtra("vlocked", locked); it.putExtra("vid", videoId);
                startActivity(it); return "1";
            } catch (Throwable t) { note("playVideo", t); return "0"; }
        }
        // H5 查询: 通话是否进行中
        @JavascriptInterface
        public boolean isCalling() {
            // Falls back to false if NativeCall throws.
            try { return NativeCall.INSTANCE.isCallActive(); } catch (Throwable t) { return false; }
        }
        // H5 查: 原生通话界面最近一次存活的时间戳(NativeCall.getUiAt)
        @JavascriptInterface
        public long uiAlive() {
            // Falls back to 0 if NativeCall throws.
            try { return NativeCall.INSTANCE.getUiAt(); } catch (Throwable t) { return 0L; }
        }
        @JavascriptInterface
        public String getVersion() {
            // Returns "" when the package lookup fails.
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return ""; }
        }
        @JavascriptInterface
        public String getBeautyParams() {
            // Returns "" on failure. The setter below swallows errors, so the page gets no
            // feedback from it.
            try { return BeautyVideoProcessor.Companion.get(MainActivity.this).getH5Params(); } catch (Throwable t) { return ""; }
        }
        @JavascriptInterface
        public void setBeautyParams(int on, int smooth, int white) {
            try { BeautyVideoProcessor.Companion.get(MainActivity.this).setH5Params(on, smooth, white); } catch (Throwable t) {}
        }
    }
}
