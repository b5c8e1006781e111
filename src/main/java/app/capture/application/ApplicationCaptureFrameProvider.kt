package app.capture.application

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import app.capture.screen.ProjectionFrameSource
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.VideoFrame
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.application.ApplicationFrameProvider

/**
 * Application frame provider: while started, it draws the activity's window into a bitmap of its
 * frame quality's size, at its frame rate, and hands each to the dispatcher as a frame.
 */
@RequiresApi(21)
class ApplicationCaptureFrameProvider(private val activity: AppCompatActivity) : ApplicationFrameProvider {

    /**
     * Posts to the main looper, because views are drawn on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var dispatcher: FrameDispatcher? = null

    /** The display's shape, at a size of multiples of 16 */
    override var frameQuality: FrameQuality = ProjectionFrameSource.frameQualityFor(activity)

    // Drawn on the main thread, as views are; a window not laid out yet gives no frame
    private val drawFrame = object : Runnable {
        override fun run() {
            val window = activity.window.decorView
            if (window.width > 0 && window.height > 0) {
                // The bitmap has the frame quality's size whatever the window's size is. The scale
                // maps the window onto it: a 1080x1920 window drawn into 720x1280 scales by about
                // 0.667 both ways.
                val bitmap = Bitmap.createBitmap(frameQuality.width, frameQuality.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.scale(bitmap.width / window.width.toFloat(), bitmap.height / window.height.toFloat())
                window.draw(canvas)
                dispatcher?.dispatch(VideoFrame.create(bitmap))
            }
            // Rescheduled even when nothing was drawn, so capture begins as soon as the window is
            // laid out. The fps is kept at least 1 so the delay never divides by zero; 30 fps
            // gives a delay of 33 ms.
            handler.postDelayed(this, 1000L / frameQuality.fps.coerceAtLeast(1))
        }
    }

    override fun onInit(frameDispatcher: FrameDispatcher) {
        dispatcher = frameDispatcher
        super.onInit(frameDispatcher)
    }

    override fun onStart(width: Int, height: Int, fps: Int) {
        // Removing first keeps a second onStart from running two drawing loops at once.
        handler.removeCallbacks(drawFrame)
        handler.post(drawFrame)
        super.onStart(width, height, fps)
    }

    override fun onStop() {
        handler.removeCallbacks(drawFrame)
        super.onStop()
    }

    override fun onDispose() {
        handler.removeCallbacks(drawFrame)
        // Cleared so that captureFrame after dispose does nothing.
        dispatcher = null
        super.onDispose()
    }

    override fun onFailure(exception: FrameProvider.Exception) {
        handler.removeCallbacks(drawFrame)
        super.onFailure(exception)
    }

    override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) {
        // Before onInit or after onDispose there is no dispatcher, and the listener is never
        // called.
        dispatcher?.captureFrame(onCaptureFrameListener)
    }
}
