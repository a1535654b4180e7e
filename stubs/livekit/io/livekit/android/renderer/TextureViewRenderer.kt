// Stand-in for the LiveKit Android SDK's video renderer view: it takes frames and draws nothing.
package io.livekit.android.renderer

import android.content.Context
import android.view.View
import java.util.concurrent.atomic.AtomicInteger
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

class TextureViewRenderer(context: Context) : View(context), VideoSink {
    val framesRendered = AtomicInteger()
    override fun onFrame(frame: VideoFrame) { framesRendered.incrementAndGet() }
}
