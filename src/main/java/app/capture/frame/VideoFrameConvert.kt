/*
 * Converts frames in both directions between WebRTC VideoFrame and YuvFrame. toYuvFrame goes
 * through I420 to NV21 bytes with the rotation baked in, using either a plain copy or
 * fillNv21Rotated, which reads source positions from rotatedIndex. YuvFrame.toVideoFrame either
 * uploads a bitmap through Bitmap.toVideoFrame or wraps the NV21 bytes directly. It hands the
 * frame to a callback and releases it afterwards. The GLES calls in Bitmap.toVideoFrame need a
 * current GL context on the calling thread.
 */
package app.capture.frame

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.opengl.GLES20.GL_NEAREST
import android.opengl.GLES20.GL_TEXTURE_2D
import android.opengl.GLES20.GL_TEXTURE_MAG_FILTER
import android.opengl.GLES20.GL_TEXTURE_MIN_FILTER
import android.opengl.GLES20.glBindTexture
import android.opengl.GLES20.glDeleteTextures
import android.opengl.GLES20.glGenTextures
import android.opengl.GLES20.glTexParameteri
import android.opengl.GLUtils
import android.os.Handler
import android.os.SystemClock
import com.privator.core_av.capturer.video.YuvFrame
import org.webrtc.JniCommon
import org.webrtc.NV21Buffer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter
import java.util.concurrent.TimeUnit

fun VideoFrame.I420Buffer.toNV21ByteArray(rotation: Int): ByteArray {
    // NV21 is one full Y plane followed by interleaved chroma at quarter resolution. For 640x480
    // that is 307200 bytes of Y plus 153600 bytes of chroma, 460800 bytes in all.
    val yuvByteArray = ByteArray(width * height * 3 / 2)
    // Bulk copy only when the Y rows are tightly packed and no rotation is needed. Any other case
    // goes through the per-pixel path.
    if (strideY == width && rotation == 0) {
        dataY.get(yuvByteArray, 0, width * height)
        var uvOffset = width * height
        for (v in 0 until height / 2) {
            for (u in 0 until width / 2) {
                val vi = v * strideV + u
                // NV21 stores V before U for each chroma sample, and each plane is indexed with
                // its own stride.
                yuvByteArray[uvOffset++] = dataV[vi]
                val ui = v * strideU + u
                yuvByteArray[uvOffset++] = dataU[ui]
            }
        }
    } else {
        fillNv21Rotated(rotation, yuvByteArray)
    }
    return yuvByteArray
}

private fun VideoFrame.I420Buffer.fillNv21Rotated(
    rotation: Int,
    yuvByteArray: ByteArray
) {
    val uvOffset = width * height
    // For 90 or 270 the output rows are height wide, so a 640x480 source becomes 480 columns by
    // 640 rows.
    val rotatedWidth = if (rotation.isQuarterTurn()) height else width
    for (row in 0 until height) {
        for (col in 0 until width) {
            val xOut = if (rotation.isQuarterTurn()) row else col
            val yOut = if (rotation.isQuarterTurn()) col else row
            val yi = yOut * rotatedWidth + xOut
            yuvByteArray[yi] = dataY[rotatedIndex(rotation, row, col, false, strideY)]
            val isLeftHalf = col < width / 2
            val isTopHalf = row < height / 2
            // Here row and col are reused as chroma-plane coordinates, which only cover the
            // top-left quarter of the luma range.
            if (!isLeftHalf || !isTopHalf) continue // chroma is subsampled
            // Each chroma entry takes two bytes, V then U, which is why the index is doubled.
            val uvIdx = yOut * rotatedWidth / 2 + xOut
            val uvSourceV = dataV[rotatedIndex(rotation, row, col, true, strideV)]
            yuvByteArray[uvOffset + uvIdx * 2] = uvSourceV
            val uvSourceU = dataU[rotatedIndex(rotation, row, col, true, strideU)]
            yuvByteArray[uvOffset + uvIdx * 2 + 1] = uvSourceU
        }
    }
}

// Index in the source plane to read for the given position and rotation
private fun VideoFrame.I420Buffer.rotatedIndex(
    rotation: Int,
    row: Int,
    col: Int,
    chroma: Boolean = true,
    stride: Int
): Int {
    // Chroma planes use halved dimensions.
    val normalizedWidth = if (chroma) width / 2 else width
    val normalizedHeight = if (chroma) height / 2 else height
    val normRow = normalizedHeight - 1 - row
    val normCol = normalizedWidth - 1 - col
    // The column is mirrored for 180 and 270. The row is mirrored for 90 and 180 but not for 0 or
    // 270. At 180 on 640x480 luma, row 0, col 0 reads 479 * stride + 639.
    val outCol = if (rotation < 180) col else normCol
    val outRow = if (rotation % 270 == 0) row else normRow
    return outRow * stride + outCol
}

private fun Int.isQuarterTurn(): Boolean {
    return this == 90 || this == 270
}

internal fun VideoFrame.toYuvFrame(): YuvFrame {
    // The rotation is applied to the bytes here, so the YuvFrame is upright and has none.
    val buffer = buffer.toI420()!!
    // The I420 copy is released right away because the NV21 array holds its own bytes.
    val nv21ByteArray = buffer.toNV21ByteArray(rotation).also { buffer.release() }
    // rotatedWidth and rotatedHeight swap the dimensions for 90 and 270, matching the rotated
    // bytes.
    return YuvFrame(
        nv21ByteArray,
        ImageFormat.NV21,
        rotatedWidth,
        rotatedHeight,
        0,
        timestampNs,
        null,
    )
}

internal fun YuvFrame.toVideoFrame(
    handler: Handler,
    onComplete: (VideoFrame) -> Unit
) {
    if (bitmap != null) {
        // The bitmap is recycled once it is uploaded, so the YuvFrame's bitmap is unusable after
        // this call.
        val frame = bitmap!!.toVideoFrame(handler)
        bitmap!!.recycle()
        onComplete(frame)
        frame.release()
    } else {
        val buffer: NV21Buffer =
            NV21Buffer(yuvData, frameWidth, frameHeight) {
                JniCommon.nativeFreeByteBuffer(byteBuffer)
            }
        val frame = VideoFrame(
            buffer,
            rotation,
            timestamp
        )
        onComplete(frame)
        // As above, onComplete must finish with the frame, or retain it, before this release.
        frame.release()
    }
}

/**
 * Uploads the bitmap into a new GL texture, converts it to I420 at once, then deletes the texture
 * and converter, so the returned frame holds only CPU memory.
 */
fun Bitmap.toVideoFrame(handler: Handler): VideoFrame {
    val textureId = IntArray(1)
    glGenTextures(1, textureId, 0)
    glBindTexture(GL_TEXTURE_2D, textureId[0])

    val matrix = Matrix()
    // Flips vertically because GL texture rows start at the bottom while bitmap rows start at the
    // top.
    matrix.postScale(1f, -1f)

    val converter = YuvConverter()
    // The release callback is null because the texture and converter are freed explicitly below.
    val textureBuffer = TextureBufferImpl(
        width,
        height,
        VideoFrame.TextureBuffer.Type.RGB,
        textureId[0],
        matrix,
        handler,
        converter,
        null
    )

    // Nearest filtering is set on the bound texture before the pixel upload.
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST)
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST)
    GLUtils.texImage2D(GL_TEXTURE_2D, 0, this, 0)

    val videoFrame =
        VideoFrame(
            textureBuffer.toI420(),
            0,
            TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())
        )

    glDeleteTextures(1, textureId, 0)
    converter.release()
    return videoFrame
}
