/*
 * Builds a full-screen streaming video page in code, with a top bar for back and title, a bottom
 * bar for play and time, and a centred tip overlay, all over a VideoView, then plays the URL
 * passed in the launching intent. Preparing the video starts playback through startPlay, and
 * syncButtons keeps the button label and click action in step with the player. A 500 ms tick on
 * the main looper refreshes the time label. For locked videos it also pauses once the free seconds
 * are reached, shows the tip and hands a script to MainActivity. Errors are reported through
 * NativeCall, and the page closes on an error.
 */
package com.brabera.app;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * 独立视频播放页（VideoView）。不做下载/缓存——把视频url交给系统
 * 播放器流式播放。
 */
public class VideoPlayerActivity extends Activity {
    public static final String EXTRA_URL = "vurl";
    public static final String EXTRA_TITLE = "vtitle";
    public static final String EXTRA_FREE = "vfree";    // 免费先看秒数
    /**
     * Only the value 1 marks the video as locked; an absent extra or any other number leaves it
     * unlocked.
     */
    public static final String EXTRA_LOCKED = "vlocked";// 1=锁定(提示付费)
    public static final String EXTRA_ID = "vid";        // 视频id

    /**
     * These defaults are overwritten from the intent extras in onCreate.
     */
    private int freeSec = 10;
    private boolean locked = false;
    private long vid = 0;
    /**
     * Guards the free-time-end branch in the tick so the pause, the tip and the script call happen
     * at most once per activity instance.
     */
    private boolean tipShown = false;

    private VideoView vv;
    private TextView tip, btnPlay, tvTime;
    private Runnable tick;
    /**
     * Set by the completion listener and cleared when the button replays; it decides between the
     * "重播" label and restarting from zero.
     */
    private boolean completed = false;

    /**
     * Bound to the main looper so the tick can touch views and the VideoView directly.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    /**
     * Converts dp to pixels and truncates, e.g. 10 dp at density 2.75 gives 27.5, then 27.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String url = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        freeSec = getIntent().getIntExtra(EXTRA_FREE, 10);
        locked = getIntent().getIntExtra(EXTRA_LOCKED, 0) == 1;
        vid = getIntent().getLongExtra(EXTRA_ID, 0);
        // Finishing and returning before any view is built keeps later steps from using a null or
        // empty URL.
        if (url == null || url.length() == 0) {
            finish();
            return;
        }
        if (url.startsWith("/")) url = "https://www.media-site.example" + url;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // 视频充满屏幕
        vv = new VideoView(this);
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vlp.gravity = Gravity.CENTER;
        root.addView(vv, vlp);

        // 顶部：返回键 + 标题
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(10), dp(10), dp(10), dp(10));
        top.setBackgroundColor(0x66000000);
        TextView back = new TextView(this);
        back.setText("返回");
        back.setTextColor(Color.WHITE);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        back.setPadding(dp(14), dp(7), dp(14), dp(7));
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        TextView tv = new TextView(this);
        tv.setText(title == null ? "" : title);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setMaxLines(1);
        tv.setPadding(dp(14), 0, 0, 0);
        top.addView(back);
        // Zero width with weight 1 gives the title all the row space left beside the back button.
        top.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.TOP;
        root.addView(top, tlp);

        // ---- 底部控制条：播放/暂停 + 时间进度 ----
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dp(10), dp(8), dp(10), dp(8));
        bottom.setBackgroundColor(0x66000000);
        btnPlay = new TextView(this);
        btnPlay.setText("暂停");
        btnPlay.setTextColor(Color.WHITE);
        btnPlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btnPlay.setPadding(dp(14), dp(7), dp(14), dp(7));
        // This first listener is only live until syncButtons runs, because each syncButtons call
        // installs its own listener in its place.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (vv.isPlaying()) vv.pause(); else vv.start();
                syncButtons();
            }
        });
        tvTime = new TextView(this);
        tvTime.setTextColor(Color.WHITE);
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvTime.setPadding(dp(14), 0, 0, 0);
        bottom.addView(btnPlay);
        bottom.addView(tvTime, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.BOTTOM;
        root.addView(bottom, blp);

        // ---- 试看结束提示（半透明覆盖） ----
        tip = new TextView(this);
        tip.setTextColor(Color.WHITE);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(dp(18), dp(10), dp(18), dp(10));
        tip.setBackgroundColor(0x99000000);
        // Stays hidden until the free time runs out or a locked replay is refused.
        tip.setVisibility(android.view.View.GONE);
        FrameLayout.LayoutParams tlp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp2.gravity = Gravity.CENTER;
        root.addView(tip, tlp2);

        setContentView(root);

        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Looping is turned off so the completion callback can fire and the button can
                // offer a replay.
                try { mp.setLooping(false); } catch (Throwable e) {}
                startPlay();
            }
        });
        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                completed = true;
                syncButtons();
            }
        });
        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try { NativeCall.INSTANCE.report("vplayer_err", "what=" + what + " extra=" + extra + " url=" + vurlOf()); } catch (Throwable e) {}
                try { Toast.makeText(VideoPlayerActivity.this, "该视频无法播放（" + what + "/" + extra + "）", Toast.LENGTH_LONG).show(); } catch (Throwable e) {}
                finish();
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog.
                return true;
            }
        });

        try {
            // The URL is kept on the view's tag so the error callback can include it in its report
            // through vurlOf.
            vv.setTag(url);
            vv.setVideoPath(url);
            NativeCall.INSTANCE.report("vplayer_open", url + " free=" + freeSec + " locked=" + locked);
        } catch (Throwable e) {
            try { NativeCall.INSTANCE.report("vplayer_err", "set=" + e.getClass().getSimpleName()); } catch (Throwable x) {}
            finish();
            return;
        }

        // 每 500ms：刷新时间显示 + 锁定视频到免费秒数自动暂停弹付费提示
        tick = new Runnable() {
            public void run() {
                try {
                    // Each step is wrapped in the outer try, so a failure in one tick skips the
                    // rest of that tick but still reschedules the next one.
                    int pos = vv.getCurrentPosition();
                    int dur = vv.getDuration();
                    tvTime.setText(fmt(pos) + " / " + (dur > 0 ? fmt(dur) : "--:--") +
                            (locked ? "  · 免费试看 " + freeSec + " 秒" : ""));
                    // Thresholds are in milliseconds: with freeSec 10 the limit is 10000, so a
                    // position of 10230 pauses playback and shows the tip.
                    if (locked && pos >= freeSec * 1000 && !tipShown) {
                        tipShown = true;
                        try { vv.pause(); } catch (Throwable e) {}
                        tip.setText("免费试看结束，解锁后可看完整视频");
                        tip.setVisibility(android.view.View.VISIBLE);
                        syncButtons();
                        // The script is sent only for positive ids; it calls
                        // window.__onVideoFreeEnd with the id only if that function is defined.
                        if (vid > 0)
                            MainActivity.inst.evalJs("window.__onVideoFreeEnd&&window.__onVideoFreeEnd(" + vid + ")");
                    }
                } catch (Throwable e) {}
                // The tick reschedules itself unconditionally; only onDestroy stops the loop.
                h.postDelayed(this, 500);
            }
        };
        h.postDelayed(tick, 500);
    }

    private String vurlOf() {
        try { return String.valueOf(vv.getTag()); } catch (Throwable e) { return ""; }
    }

    private String fmt(int ms) {
        // Negative positions clamp to zero and minutes never roll into hours, e.g. 125400 ms gives
        // "02:05" and 3725000 ms gives "62:05".
        int s = ms < 0 ? 0 : ms / 1000;
        int m = s / 60; int ss = s % 60;
        return String.format("%02d:%02d", m, ss);
    }

    private void startPlay() {
        try { vv.start(); } catch (Throwable e) {}
        syncButtons();
    }

    private void syncButtons() {
        try {
            // Any state that is actually playing hides the tip, so a replay or resume clears the
            // paywall message.
            if (vv.isPlaying()) {
                btnPlay.setText("暂停");
                tip.setVisibility(android.view.View.GONE);
            } else {
                btnPlay.setText(completed ? "重播" : "播放");
            }
            // 重播：已播完则从头再播
            btnPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (completed) {
                        completed = false;
                        try { vv.seekTo(0); vv.start(); } catch (Throwable e) {}
                    } else if (vv.isPlaying()) {
                        vv.pause();
                    } else {
                        // 锁定视频在免费试看已用尽：再播不让过（需解锁）
                        if (locked && vv.getCurrentPosition() >= freeSec * 1000) {
                            tip.setVisibility(android.view.View.VISIBLE);
                        } else {
                            vv.start();
                        }
                    }
                    syncButtons();
                }
            });
        } catch (Throwable e) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing when the page leaves the foreground stops playback in the background; the
        // activity has no automatic resume, so playback only restarts through the button.
        try { if (vv != null) vv.pause(); } catch (Throwable e) {}
    }

    @Override
    protected void onDestroy() {
        // Removing the pending tick ends the self-rescheduling loop so it no longer touches views
        // after the page is gone.
        try { if (h != null && tick != null) h.removeCallbacks(tick); } catch (Throwable e) {}
        try { if (vv != null) vv.stopPlayback(); } catch (Throwable e) {}
        super.onDestroy();
    }
}
