/*
 * Produces WebRTC VideoFrames for a black frame, either by turning a cached bitmap into an I420
 * frame through Bitmap.toVideoFrame or by wrapping a texture id as an RGB texture buffer. The
 * width and height fields are shared state: nextSizedFrame overwrites them and then calls
 * nextFrameAt, so the new size also applies to later nextFrameAt calls.
 */
package app.capture.frame

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.SystemClock
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter
import java.util.concurrent.TimeUnit

class BlackFrameSource {

    private var width = 640
    private var height = 480

    /**
     * Created once, on first access, with the width and height in effect at that moment. Later
     * calls to nextSizedFrame do not resize it.
     */
    private val bitmap by lazy {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }
    /**
     * Reused scratch rectangle. drawCenteredText fills it first with the clip bounds and then with
     * the text bounds.
     */
    private val rect by lazy(::Rect)
    private val textureIds = IntArray(1)

    private fun createBlackFrame(): Bitmap {
        if (bitmap != null) return bitmap
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL
        canvas.drawPaint(paint)
        paint.color = Color.RED
        paint.textSize = 20f
        canvas.drawCenteredText(paint, "This is A Black Frame")
        return bitmap
    }

    /**
     * Computes the baseline that centres the text's bounding box on the canvas. For a 640x480
     * canvas and text bounds 200 wide with left 1, x = 320 - 100 - 1 = 219.
     */
    private fun Canvas.drawCenteredText(paint: Paint, text: String) {
        getClipBounds(rect)
        val cHeight = rect.height()
        val cWidth = rect.width()
        paint.textAlign = Paint.Align.LEFT
        paint.getTextBounds(text, 0, text.length, rect)
        val x = cWidth / 2f - rect.width() / 2f - rect.left
        val y = cHeight / 2f + rect.height() / 2f - rect.bottom
        // Mirrors around the point (x, y), so the text is drawn upside down at the same spot.
        scale(1f, -1f,x, y) // flip text vertically
        drawText(text, x, y, paint)
    }

    fun nextVideoFrame(handler: Handler): VideoFrame {
        val bitmap = createBlackFrame()
        return bitmap.toVideoFrame(handler)
    }

    /**
     * The default timestamp converts elapsedRealtime from milliseconds to nanoseconds, so 1500 ms
     * becomes 1_500_000_000 ns.
     */
    fun nextSizedFrame(
        width: Int,
        height: Int,
        handler: Handler,
        timestampNs: Long = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()),
    ): VideoFrame {
        this.width = width
        this.height = height
        return nextFrameAt(handler, timestampNs)
    }

    fun nextFrameAt(
        handler: Handler,
        timestampNs: Long = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()),
    ): VideoFrame {
        // The frame's converter is released with the frame.
        val converter = YuvConverter()
        val buffer: VideoFrame.TextureBuffer = TextureBufferImpl(
            width,
            height,
            VideoFrame.TextureBuffer.Type.RGB,
            textureIds[0],
            Matrix(),
            handler,
            converter,
            converter::release
        )

        // Rotation 0 means consumers display the buffer as is.
        return VideoFrame(
            buffer,
            0,
            timestampNs
        )
    }

}
