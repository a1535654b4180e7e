/*
 * Starts a LiveKit video call and stores the room and its flags in the shared NativeCall state. It
 * first tears down any earlier session and, on Huawei devices, registers a Camera1 provider before
 * any room exists. It then builds fixed single-layer H.264 options, starts event collection and
 * connects. After connecting it turns on the camera and mic, waits for the local track to attach
 * renderers, and starts the ladder. Any throwable along the way ends as an error event plus
 * "disconnected" with reason CONNECT_FAILED.
 */
package com.brabera.app

import android.app.Activity
import android.view.View
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.video.CameraCapturerUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.VideoSink

suspend fun startCall(act: Activity, r: String, url: String, token: String) {
    try {
        NativeCall.teardown()
        // เลือก camera provider ก่อน create Room เสมอ
        if (NativeCall.isHuawei() && !NativeCall.cam1Reg) {
            // cam1Reg keeps the provider from being registered twice. A failed registration is
            // only reported, and the call carries on with the default provider.
            try {
                CameraCapturerUtils.registerCameraProvider(Camera1Provider())
                NativeCall.cam1Reg = true; NativeCall.cam1 = true; NativeCall.report("cam1", "provider on")
            } catch (e: Throwable) { NativeCall.report("cam1_fail", e.message ?: e.javaClass.simpleName) }
        }
        // The returned gl flag decides whether localView is added as a renderer for the local
        // track and made visible later on.
        val gl = NativeCall.ensureNativeReady()
        // adaptive ladder: เริ่มที่ 540x960 @20fps
        val capParam = VideoCaptureParameter(540, 960, 20, false)
        // Adaptive stream, dynacast and simulcast are all off, so one H.264 layer is published at
        // 700000 bps and 20 fps. MAINTAIN_FRAMERATE asks the encoder to give up resolution rather
        // than frame rate.
        val ro = RoomOptions(
        adaptiveStream = false,
        dynacast = false,
        videoTrackPublishDefaults = VideoTrackPublishDefaults(
        videoEncoding = VideoEncoding(700000, 20),
        simulcast = false,
        videoCodec = "h264",
        degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE,
        ),
        videoTrackCaptureDefaults = LocalVideoTrackOptions(captureParams = capParam),
        )
        NativeCall.report("media_cfg", "h264 700k 20fps maintain_fps ladder540x960 cap20 gl=${NativeCall.glReady()}")
        NativeCall.acquireNetworkLocks(act)
        val room = LiveKit.create(act.applicationContext, ro)
        // connected starts false so that anything checking it during the connect attempt sees the
        // room as not yet live.
        NativeCall.room = room; NativeCall.curRoom = r; NativeCall.connected = false
        // The event collector is launched before connect, so events raised during the handshake
        // are not missed.
        NativeCall.eventsJob = NativeCall.scope.launch { collectRoomEvents(room) }
        NativeCall.connecting = true
        try {
            room.connect(url, token, ConnectOptions(iceServers = NativeCall.buildIceServers()))
        } catch (e: Throwable) {
            // connecting is cleared before the error is rethrown; the outer catch also clears it
            // and reports the failure.
            NativeCall.connecting = false
            throw e
        }
        NativeCall.connecting = false; NativeCall.connected = true; NativeCall.emit("connected")
        NativeCall.startStat()
        if (!NativeCall.nativeUi) NativeCall.startFallbackCheck()
        NativeCall.enableCamera(true)
        // mic ล้มแค่ส่ง error ไม่ตัด call
        try { val lp = room.localParticipant; lp.setMicrophoneEnabled(true); NativeCall.micOn = true } catch (e: Throwable) { NativeCall.emitError("mic: " + (e.message ?: e.javaClass.simpleName)) }
        // รอ local track สูงสุด 10 ครั้ง ทุก 300ms แล้วต่อ renderer
        for (i in 0 until 10) {
        // The local track can be null right after the camera is enabled. The loop polls up to 10
        // times at 300 ms (about 3 s) and breaks after the first successful attach. If no track
        // ever appears, the call continues without local renderers.
        val lt = NativeCall.localTrack()
        if (lt == null) { delay(300); continue }
        // localAdded makes sure the GL local view is attached only once.
        if (!NativeCall.localAdded) { if (gl) NativeCall.localView?.let { try { lt.addRenderer(it as VideoSink) } catch (_: Throwable) {} }; NativeCall.localAdded = true }
        try { lt.addRenderer(NativeCall.LSINK); NativeCall.report("lsink", "ok") } catch (e: Throwable) { NativeCall.report("lsink_fail", e.message ?: "?") }
        if (NativeCall.bmpL == null) try { NativeCall.enableBmpLocal() } catch (_: Throwable) {}
        break
        }
        if (gl && NativeCall.localView != null) NativeCall.localView!!.visibility = View.VISIBLE
        NativeCall.attachBeauty()
        NativeCall.startLadder() // adaptive ladder ตาม frame rate
        NativeCall.ensureZ()
        NativeCall.emit("state", camOn = NativeCall.camOn, micOn = NativeCall.micOn)
    } catch (e: Throwable) {
        NativeCall.connecting = false; NativeCall.emitError("connect: " + (e.message ?: e.javaClass.simpleName)); NativeCall.emit("disconnected", byUs = false, reason = "CONNECT_FAILED")
    }
}
