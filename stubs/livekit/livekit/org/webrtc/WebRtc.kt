// Stand-in for LiveKit's WebRTC (livekit.org.webrtc): only the members this app calls, in plain
// Kotlin. The real media engine is native code for Android devices and cannot run on this JVM.
package livekit.org.webrtc

import android.content.Context
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

fun interface VideoSink { fun onFrame(frame: VideoFrame) }

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

interface VideoProcessor : CapturerObserver { fun setSink(sink: VideoSink?) }

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        val width: Int
        val height: Int
        fun toI420(): I420Buffer?
        fun retain()
        fun release()
    }
    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }
    fun retain() = buffer.retain()
    fun release() = buffer.release()
}

/** Planes in direct buffers, tightly packed. */
class JavaI420Buffer private constructor(
    override val width: Int, override val height: Int,
    override val dataY: ByteBuffer, override val dataU: ByteBuffer, override val dataV: ByteBuffer,
) : VideoFrame.I420Buffer {
    private val refs = AtomicInteger(1)
    override val strideY get() = width
    override val strideU get() = (width + 1) / 2
    override val strideV get() = (width + 1) / 2
    override fun toI420(): VideoFrame.I420Buffer { retain(); return this }
    override fun retain() { refs.incrementAndGet() }
    /**
     * The count only goes down here and nothing is freed at zero. WebRTC's JavaI420Buffer runs its
     * release callback when the count reaches zero.
     */
    override fun release() { refs.decrementAndGet() }

    companion object {
        @JvmStatic fun allocate(width: Int, height: Int): JavaI420Buffer {
            val c = ((width + 1) / 2) * ((height + 1) / 2)
            return JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height),
                ByteBuffer.allocateDirect(c), ByteBuffer.allocateDirect(c))
        }
    }
}

interface VideoCapturer {
    fun initialize(context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler {
        fun onCameraOpening(cameraName: String)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }
    fun switchCamera(cameraName: String?)
}

interface CameraEnumerator {
    val deviceNames: Array<String>?
    fun isFrontFacing(deviceName: String): Boolean
    fun isBackFacing(deviceName: String): Boolean
}

/** Lists the cameras that android.hardware.Camera reports. */
class Camera1Enumerator(private val captureToTexture: Boolean) : CameraEnumerator {
    /**
     * Names are only "Camera" plus the index, which facing() parses back. WebRTC's
     * Camera1Enumerator names also carry the facing and orientation.
     */
    @Suppress("DEPRECATION")
    override val deviceNames: Array<String>
        get() = Array(android.hardware.Camera.getNumberOfCameras()) { "Camera $it" }
    @Suppress("DEPRECATION")
    private fun facing(name: String): Int {
        val info = android.hardware.Camera.CameraInfo()
        android.hardware.Camera.getCameraInfo(name.removePrefix("Camera ").toInt(), info)
        return info.facing
    }
    @Suppress("DEPRECATION")
    override fun isFrontFacing(deviceName: String) = facing(deviceName) == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
    @Suppress("DEPRECATION")
    override fun isBackFacing(deviceName: String) = facing(deviceName) == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK
}

/**
 * A stand-in camera device: a thread that makes I420 frames of the asked size at the asked rate
 * (a moving grey ramp) and hands them to the observer.
 */
class Camera1Capturer(
    private var cameraName: String,
    private val events: CameraVideoCapturer.CameraEventsHandler?,
    private val captureToTexture: Boolean,
) : CameraVideoCapturer {
    private var observer: CapturerObserver? = null
    @Volatile private var format = intArrayOf(0, 0, 0)
    @Volatile private var thread: Thread? = null

    override fun initialize(context: Context, observer: CapturerObserver) { this.observer = observer }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        format = intArrayOf(width, height, framerate)
        if (thread != null) return
        val obs = observer ?: return
        events?.onCameraOpening(cameraName)
        obs.onCapturerStarted(true)
        val t = Thread({
            var n = 0
            while (thread === Thread.currentThread()) {
                val (w, h, fps) = format
                val buf = JavaI420Buffer.allocate(w, h)
                for (i in 0 until w * h) buf.dataY.put(i, ((i % w + n) and 0xFF).toByte())
                for (i in 0 until buf.dataU.capacity()) { buf.dataU.put(i, 128.toByte()); buf.dataV.put(i, 128.toByte()) }
                val f = VideoFrame(buf, 0, System.nanoTime())
                obs.onFrameCaptured(f); f.release()
                if (n++ == 0) events?.onFirstFrameAvailable()
                try { Thread.sleep(1000L / fps.coerceAtLeast(1)) } catch (_: InterruptedException) { break }
            }
        }, "camera-$cameraName")
        t.isDaemon = true
        thread = t
        t.start()
    }

    override fun stopCapture() {
        val t = thread ?: return
        thread = null; t.interrupt(); t.join(1000)
        observer?.onCapturerStopped(); events?.onCameraClosed()
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) { format = intArrayOf(width, height, framerate) }

    override fun switchCamera(cameraName: String?) {
        val names = Camera1Enumerator(captureToTexture).deviceNames
        // Only the stored name changes, so the running capture thread goes on making the same
        // frames and no camera events fire. WebRTC instead closes and reopens the camera session
        // on a switch.
        this.cameraName = cameraName ?: names.getOrNull((names.indexOf(this.cameraName) + 1) % names.size.coerceAtLeast(1)) ?: this.cameraName
    }

    fun currentCameraName() = cameraName

    override fun dispose() = stopCapture()
}

/** Routes a capturer's frames, through a processor when one is set, to the track. */
class VideoSource(private val out: VideoSink) {
    private var processor: VideoProcessor? = null
    private var running = false

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) { synchronized(this@VideoSource) { running = success; processor?.onCapturerStarted(success) } }
        override fun onCapturerStopped() { synchronized(this@VideoSource) { running = false; processor?.onCapturerStopped() } }
        // Frames go on unchanged. WebRTC's VideoSource first adapts each frame to the requested
        // output format, cropping, scaling or dropping it, before the processor or track sees it.
        override fun onFrameCaptured(frame: VideoFrame) { processor?.onFrameCaptured(frame) ?: out.onFrame(frame) }
    }

    @Synchronized fun setVideoProcessor(p: VideoProcessor?) {
        processor?.let { it.setSink(null); if (running) it.onCapturerStopped() }
        processor = p
        p?.let { it.setSink(out); if (running) it.onCapturerStarted(true) }
    }
}

class RtpParameters {
    enum class DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }
}

class PeerConnection {
    class IceServer private constructor(val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) { fun createIceServer() = IceServer(urls) }
        companion object { @JvmStatic fun builder(url: String) = Builder(listOf(url)) }
    }
}
