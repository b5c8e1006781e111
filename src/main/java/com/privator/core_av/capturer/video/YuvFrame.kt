package com.privator.core_av.capturer.video

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/**
 * A [VideoFrame] over NV21 data, or over a bitmap whose pixels are turned into NV21 when they are
 * first read. Dispatching a bitmap frame hands it over: its bitmap is recycled then.
 *
 * @param data the NV21 bytes, or null for a bitmap frame
 * @param format the image format of the data, NV21
 * @param bitmap the bitmap of a bitmap frame
 * @param buffer the buffer the data was read from, if any
 */
class YuvFrame(
    data: ByteArray?,
    val format: Int,
    val frameWidth: Int,
    val frameHeight: Int,
    override val rotation: Int,
    override val timestamp: Long,
    var bitmap: Bitmap?,
    buffer: ByteBuffer? = null
) : VideoFrame {

    /**
     * The bytes are copied through a duplicate, so the caller's buffer keeps its position. The
     * buffer itself is kept for byteBuffer.
     */
    constructor(buffer: ByteBuffer, format: Int, width: Int, height: Int, rotation: Int, timestamp: Long) :
            this(ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }, format, width, height, rotation, timestamp, null, buffer)

    /**
     * A bitmap frame always has rotation 0 and NV21 format. Its bytes are made only when yuvData
     * is first read.
     */
    constructor(bitmap: Bitmap, timestamp: Long) : this(null, ImageFormat.NV21, bitmap.width, bitmap.height, 0, timestamp, bitmap)

    /** The frame's NV21 bytes */
    val yuvData: ByteArray by lazy { data ?: bitmap!!.toNv21() }

    /** The buffer the frame was read from, or one over its bytes */
    val byteBuffer: ByteBuffer by lazy { buffer ?: ByteBuffer.wrap(yuvData) }

    override val width: Int get() = frameWidth

    override val height: Int get() = frameHeight

    override fun getByteArray(): ByteArray = yuvData

    override fun get(): YuvImage = YuvImage(yuvData, format, frameWidth, frameHeight, null)

    /**
     * The bitmap is made from the pixels themselves, so [quality] only matters to [writeToFile].
     */
    override fun writeToBitmap(cutRegion: Rect, quality: Int, onSuccess: (Bitmap) -> Unit, onError: (String) -> Unit) {
        // Rect right and bottom are exclusive, so Rect(0, 0, frameWidth, frameHeight) is accepted.
        if (cutRegion.isEmpty || cutRegion.left < 0 || cutRegion.top < 0 || cutRegion.right > frameWidth || cutRegion.bottom > frameHeight)
            return onError("The region $cutRegion is not within the ${frameWidth}x$frameHeight frame")
        // A bitmap frame is cut from its bitmap directly, without a round trip through NV21.
        val source = bitmap
        onSuccess(
            if (source != null) Bitmap.createBitmap(source, cutRegion.left, cutRegion.top, cutRegion.width(), cutRegion.height())
            else Bitmap.createBitmap(toArgb(cutRegion), cutRegion.width(), cutRegion.height(), Bitmap.Config.ARGB_8888)
        )
    }

    /** Writes the region as a JPEG file of the given quality */
    override fun writeToFile(path: String, cutRegion: Rect, quality: Int, onSuccess: (File) -> Unit, onError: (String) -> Unit) =
        writeToBitmap(cutRegion, quality, { bitmap ->
            val file = File(path)
            try {
                // compress can return false without throwing. The stream is closed either way.
                val written = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
                if (written) onSuccess(file) else onError("The frame could not be written to $path")
            } catch (e: IOException) {
                onError(e.message ?: "The frame could not be written to $path")
            }
        }, onError)

    /** The region's pixels, converted from NV21 (BT.601) */
    private fun toArgb(region: Rect): IntArray {
        val data = yuvData
        // Each chroma row holds a V,U pair for every two pixels, with an odd width rounded up. For
        // example, width 5 gives 6 bytes.
        val chromaRow = (frameWidth + 1) / 2 * 2
        return IntArray(region.width() * region.height()) { i ->
            val x = region.left + i % region.width()
            val y = region.top + i / region.width()
            val luma = 1.164f * ((data[y * frameWidth + x].toInt() and 0xff) - 16)
            // Chroma starts after the frameWidth*frameHeight luma plane, and one pair serves each
            // 2x2 block.
            val uv = frameWidth * frameHeight + y / 2 * chromaRow + x / 2 * 2
            // NV21 stores V before U.
            val v = (data[uv].toInt() and 0xff) - 128
            val u = (data[uv + 1].toInt() and 0xff) - 128
            argb(luma + 1.596f * v, luma - 0.392f * u - 0.813f * v, luma + 2.017f * u)
        }
    }

    /**
     * Alpha is always opaque. Each channel is truncated, then clamped to 0..255.
     */
    private fun argb(r: Float, g: Float, b: Float) =
        (0xff shl 24) or (r.toInt().coerceIn(0, 255) shl 16) or (g.toInt().coerceIn(0, 255) shl 8) or b.toInt().coerceIn(0, 255)

    /** The bitmap's pixels as NV21 (BT.601): a V and U pair for each 2x2 block */
    private fun Bitmap.toNv21(): ByteArray {
        val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        val chromaRow = (width + 1) / 2 * 2
        // Luma plus one chroma row for every two lines, rounded up. For example, 5x3 gives 15 +
        // 6*2 = 27 bytes.
        val nv21 = ByteArray(width * height + chromaRow * ((height + 1) / 2))
        for (y in 0 until height) for (x in 0 until width) {
            val p = pixels[y * width + x]
            val r = p shr 16 and 0xff
            val g = p shr 8 and 0xff
            val b = p and 0xff
            // Infix shr binds looser than the arithmetic, so the +128 rounds before the shift. For
            // example, white gives 56228 shr 8 = 219, plus 16 is 235.
            nv21[y * width + x] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
            // Only the top-left pixel of each 2x2 block sets the chroma pair. The other three are
            // not averaged in.
            if (y % 2 == 0 && x % 2 == 0) {
                val uv = width * height + y / 2 * chromaRow + x
                // V comes first, then U, matching the NV21 order that toArgb reads.
                nv21[uv] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
                nv21[uv + 1] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
            }
        }
        return nv21
    }
}
