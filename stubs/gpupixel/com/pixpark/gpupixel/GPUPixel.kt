// Stand-in for GPUPixel (native OpenGL filters): the members this app calls, in plain Kotlin. The
// source passes RGBA down its chain, filters pass it through and hold their properties, the YUV
// sink converts it to packed I420, and the face detector finds no face.
package com.pixpark.gpupixel

import android.content.Context
import java.nio.ByteBuffer

object GPUPixel {
    @Volatile internal var initialized = false

    fun Init(context: Context) { initialized = true }

    /** Turns an RGBA image by 90, 180 or 270 degrees clockwise. */
    fun rotateRgbaImage(rgba: ByteArray, width: Int, height: Int, rotation: Int): ByteArray {
        val out = ByteArray(rgba.size)
        val q = rotation == 90 || rotation == 270
        val ow = if (q) height else width
        for (y in 0 until height) for (x in 0 until width) {
            val (nx, ny) = when (rotation) { 90 -> (height - 1 - y) to x; 180 -> (width - 1 - x) to (height - 1 - y); 270 -> y to (width - 1 - x); else -> x to y }
            System.arraycopy(rgba, (y * width + x) * 4, out, (ny * ow + nx) * 4, 4)
        }
        return out
    }
}

interface GPUPixelSink { fun render(rgba: ByteArray, width: Int, height: Int) }

abstract class GPUPixelSource {
    private val sinks = mutableListOf<GPUPixelSink>()
    init { check(GPUPixel.initialized) { "GPUPixel.Init not called" } }
    fun AddSink(sink: GPUPixelSink) { sinks.add(sink) }
    protected fun push(rgba: ByteArray, width: Int, height: Int) = sinks.forEach { it.render(rgba, width, height) }
    open fun Destroy() = sinks.clear()
}

class GPUPixelSourceRawData private constructor() : GPUPixelSource() {
    /**
     * This stub ignores stride and ts and hands the same array to each sink unchanged, unlike
     * GPUPixel, which uploads the frame to OpenGL and renders it through its native filter chain.
     */
    fun ProcessData(data: ByteArray, width: Int, height: Int, stride: Int, ts: Long) = push(data, width, height)
    companion object { fun Create() = GPUPixelSourceRawData() }
}

class GPUPixelFilter private constructor(val name: String) : GPUPixelSource(), GPUPixelSink {
    val properties = HashMap<String, Any>()
    fun SetProperty(key: String, value: Float) { properties[key] = value }
    fun SetProperty(key: String, value: FloatArray) { properties[key] = value }
    override fun render(rgba: ByteArray, width: Int, height: Int) = push(rgba, width, height)
    companion object { fun Create(name: String) = GPUPixelFilter(name) }
}

class GPUPixelSinkRawYuv private constructor() : GPUPixelSink {
    private var out: ByteBuffer? = null
    private var w = 0
    private var h = 0

    /** BT.601 limited range; each 2x2 block takes the chroma of its top-left pixel. */
    override fun render(rgba: ByteArray, width: Int, height: Int) {
        val cw = (width + 1) / 2; val ch = (height + 1) / 2
        val buf = out?.takeIf { w == width && h == height } ?: ByteBuffer.allocateDirect(width * height + 2 * cw * ch)
        for (y in 0 until height) for (x in 0 until width) {
            val p = (y * width + x) * 4
            val r = rgba[p].toInt() and 0xFF; val g = rgba[p + 1].toInt() and 0xFF; val b = rgba[p + 2].toInt() and 0xFF
            buf.put(y * width + x, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
            if (x % 2 == 0 && y % 2 == 0) {
                val c = (y / 2) * cw + x / 2
                buf.put(width * height + c, (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte())
                buf.put(width * height + cw * ch + c, (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte())
            }
        }
        out = buf; w = width; h = height
    }

    fun getI420Buffer(): ByteBuffer? = out
    fun getWidth() = w
    fun getHeight() = h
    fun destroy() { out = null; w = 0; h = 0 }
    companion object { fun create() = GPUPixelSinkRawYuv() }
}

class FaceDetector private constructor() {
    fun detect(data: ByteArray, width: Int, height: Int, stride: Int, format: Int, rotation: Int): FloatArray? = null
    fun destroy() {}
    companion object { fun Create() = FaceDetector() }
}
