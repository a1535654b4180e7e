/*
 * Foreground service that keeps one WebSocket open to a fixed server, authenticates with a
 * username and token read from the "push" preferences, and turns incoming JSON events into system
 * notifications. onCreate builds the client, goes foreground and connects; a RECONNECT start
 * request drops the socket and connects again with freshly read credentials. Reconnects are posted
 * on a main-thread Handler with a delay that doubles up to 30 seconds, while listener callbacks
 * run on OkHttp's threads and share ws and retrySec with it. onDestroy sets stopped so no further
 * reconnect is scheduled.
 */
package com.brabera.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * 消息推送前台服务（WebSocket 长连接）
 */
public class PushService extends Service {

    private static final String TAG = "PushService";
    private static final String CHANNEL_ID = "push";
    private static final String FG_CHANNEL = "fg";
    private static final int FG_NOTIF_ID = 1;

    /**
     * Every delayed reconnect runs on the main thread through this handler, and
     * removeCallbacksAndMessages(null) drops all pending ones at once.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private OkHttpClient client;
    /**
     * Assigned on the main thread and compared in listener callbacks on OkHttp threads to tell the
     * current socket from replaced ones.
     */
    private volatile WebSocket ws;
    /**
     * Delay in seconds for the next reconnect; each scheduled reconnect doubles it, up to 30, and
     * an open or a received message resets it to 5.
     */
    private int retrySec = 5;
    private volatile boolean stopped = false;

    @Override public void onCreate() {
        super.onCreate();
        createChannels();
        // WebSocket 是长连接，读超时设为 0（无限等待消息）
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build();
        // The service goes foreground before the first connection attempt.
        startForeground(FG_NOTIF_ID, buildFgNotification());
        connect();
    }

    @Override public int onStartCommand(final Intent intent, int flags, int startId) {
        // Re-allows reconnect scheduling on every start request.
        stopped = false;
        if (intent != null && "RECONNECT".equals(intent.getAction())) {
            // 断开旧连接，重新读取凭证重连
            handler.removeCallbacksAndMessages(null);
            // ws is cleared before reconnecting, so the old socket's close callback no longer
            // matches ws and schedules nothing.
            if (ws != null) { try { ws.close(1000, "reconnect"); } catch (Exception ignore) {} ws = null; }
            retrySec = 5;
            connect();
        } else if (client == null || ws == null) {
            connect();
        }
        return START_STICKY;   // 被杀后系统重启本服务
    }

    @Override public void onDestroy() {
        // Set before closing, so callbacks from the closing socket cannot schedule another
        // attempt.
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        if (ws != null) { try { ws.close(1000, "bye"); } catch (Exception ignore) {} }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void createChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel c1 = new NotificationChannel(CHANNEL_ID,
                    "消息通知", NotificationManager.IMPORTANCE_HIGH);
            c1.setDescription("收到新消息或来电时弹出通知");
            c1.setShowBadge(true);
            nm.createNotificationChannel(c1);
            // 前台服务通知用低重要度，避免常驻弹窗
            NotificationChannel c2 = new NotificationChannel(FG_CHANNEL,
                    "运行状态", NotificationManager.IMPORTANCE_LOW);
            c2.setShowBadge(false);
            nm.createNotificationChannel(c2);
        }
    }

    private Notification buildFgNotification() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(this, FG_CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle("社交APP")
         .setContentText("推送服务运行中，新消息会第一时间通知")
         .setOngoing(true);
        return b.build();
    }

    private void connect() {
        if (stopped) return;
        SharedPreferences prefs = getSharedPreferences("push", MODE_PRIVATE);
        final String username = prefs.getString("username", "");
        final String token = prefs.getString("token", "");
        // Without stored credentials, the code tries again in 10 seconds; scheduleReconnect still
        // doubles retrySec.
        if (username.isEmpty() || token.isEmpty()) {
            // 未登录，稍后重试
            scheduleReconnect(10);
            return;
        }
        try {
            Request req = new Request.Builder()
                    .url("ws://203.0.113.10:8200/ws/chat")
                    .build();
            // The socket is created asynchronously, and ws refers to it right away, before onOpen
            // runs.
            ws = client.newWebSocket(req, new WsListener(username, token));
        } catch (Exception e) {
            Log.e(TAG, "connect err", e);
            scheduleReconnect(retrySec);
        }
    }

    /**
     * Starting from 5, successive failures wait 5, 10, 20, then 30 seconds each time; the doubling
     * happens when a retry is scheduled, not when it runs.
     */
    private void scheduleReconnect(int delaySec) {
        if (stopped) return;
        handler.postDelayed(new Runnable() {
            @Override public void run() { connect(); }
        }, delaySec * 1000L);
        retrySec = Math.min(retrySec * 2, 30);
    }

    /** 收到新消息：弹系统通知 */
    private void notifyMsg(String sender, String content, String msgType) {
        // Image, video and file messages show a bracketed placeholder instead of their content,
        // and empty text shows a generic one.
        String text;
        if ("image".equals(msgType)) text = "[图片]";
        else if ("video".equals(msgType)) text = "[视频]";
        else if ("file".equals(msgType)) text = "[文件]";
        else text = (content == null || content.isEmpty()) ? "[消息]" : content;

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle(sender)
         .setContentText(text)
         .setAutoCancel(true)
         .setDefaults(Notification.DEFAULT_ALL)
         .setContentIntent(openAppIntent());
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from the sender, so a newer message from the same sender replaces that
        // sender's earlier notification.
        if (nm != null) nm.notify(sender.hashCode(), b.build());
    }

    /** 收到来电 */
    private void notifyCall(String caller) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle("视频通话来电")
         .setContentText(caller + " 正在呼叫你，点开接听")
         .setAutoCancel(true)
         .setDefaults(Notification.DEFAULT_ALL)
         .setContentIntent(openAppIntent());
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The "call" tag with id 2 keeps the call notice apart from the foreground notice and lets
        // the call-end events cancel exactly this one.
        if (nm != null) nm.notify("call", 2, b.build());
    }

    private PendingIntent openAppIntent() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both notification kinds share request code 0, so they reuse one PendingIntent;
        // FLAG_IMMUTABLE is added from API 23.
        return PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    private class WsListener extends WebSocketListener {
        private final String username;
        private final String token;
        WsListener(String username, String token) { this.username = username; this.token = token; }
        /**
         * An open connection resets the backoff, and the first frame sent is
         * {"username":…,"token":…}.
         */
        @Override public void onOpen(WebSocket webSocket, Response response) {
            retrySec = 5;
            // 建连后首帧发送认证信息
            try {
                JSONObject auth = new JSONObject();
                auth.put("username", username);
                auth.put("token", token);
                webSocket.send(auth.toString());
            } catch (Exception ignore) {}
        }
        /**
         * Any frame received counts as a live connection and resets the backoff; malformed JSON is
         * dropped by the catch.
         */
        @Override public void onMessage(WebSocket webSocket, String text) {
            retrySec = 5;
            try {
                JSONObject obj = new JSONObject(text);
                String type = obj.optString("type", "");
                if ("message".equals(type)) {
                    String sender = obj.optString("sender", "");
                    String receiver = obj.optString("receiver", "");
                    String content = obj.optString("content", "");
                    String msgType = obj.optString("msg_type", "text");
                    // receiver 为空或是自己，且不是自己发出的才通知
                    if (receiver.isEmpty() || receiver.equals(username)) {
                        if (!sender.equals(username)) {
                            notifyMsg(sender, content, msgType);
                        }
                    }
                } else if ("call".equals(type)) {
                    // The caller is taken from "from", falling back to "sender", then to empty.
                    String caller = obj.optString("from", obj.optString("sender", ""));
                    notifyCall(caller);
                } else if ("call_accept".equals(type) || "call_reject".equals(type)
                        || "call_end".equals(type)) {
                    // 来电已被处理/对方挂断，清掉系统通知
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) nm.cancel("call", 2);
                }
            } catch (Exception ignore) {}
        }
        @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are decoded as UTF-8 and handled exactly like text frames.
            onMessage(webSocket, bytes.utf8());
        }
        // 只有当前连接断开才重连; RECONNECT 关掉的旧连接不再重连
        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            if (webSocket == ws) scheduleReconnect(retrySec);
        }
        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // A failure of the current socket, such as a refused connection or a missed ping
            // reply, backs off the same way.
            if (webSocket == ws) scheduleReconnect(retrySec);
        }
    }
}
