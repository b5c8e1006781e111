/*
 * Adapts a WebRTC VideoCapturer to the FrameProvider lifecycle. onInit creates the capturer if
 * none was passed in. It binds the capturer to the dispatcher's texture helper and observer only
 * when given a VideoFrameDispatcher, and keeps that dispatcher for frame grabs. Later start, stop
 * and format changes go through the stored capturer. A failure disposes, and disposing stops
 * first.
 */
package app.capture.provider

import androidx.appcompat.app.AppCompatActivity
import app.capture.dispatch.VideoFrameDispatcher
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import org.webrtc.VideoCapturer

abstract class CapturerFrameProvider<T : VideoCapturer>(
    val activity: AppCompatActivity,
    var capturer: T?
    ) : FrameProvider {

    var dispatcher: VideoFrameDispatcher? = null

    override var frameQuality: FrameQuality = FrameQuality()
        set(value) {
            field = value
            // With no capturer yet, only the stored quality changes.
            capturer?.changeCaptureFormat(value.width, value.height, value.fps)
        }

    override fun onInit(frameDispatcher: FrameDispatcher) {
        capturer = capturer ?: createCapturer(activity)
        // Any other dispatcher type leaves the capturer uninitialized and skips the base onInit.
        if (frameDispatcher is VideoFrameDispatcher) {
            dispatcher = frameDispatcher
            capturer?.initialize(
                frameDispatcher.surfaceTextureHelper,
                activity,
                frameDispatcher.repeatingObserver
            )
            super.onInit(frameDispatcher)
        }
    }

    override fun onStart(width: Int, height: Int, fps: Int) {
        capturer?.startCapture(width, height, fps)
        super.onStart(width, height, fps)
    }

    override fun onStop() {
        // Errors are swallowed so the base cleanup still runs.
        runCatching { capturer?.stopCapture() }
        super.onStop()
    }

    override fun onDispose() {
        onStop()
        runCatching { capturer?.dispose() }
        super.onDispose()
    }

    override fun onFailure(exception: FrameProvider.Exception) {
        super.onFailure(exception)
        onDispose()
    }

    /**
     * A null result turns every later capturer call into a no-op.
     */
    abstract fun createCapturer(activity: AppCompatActivity): T?

    override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) {
        dispatcher?.captureFrame(onCaptureFrameListener)
    }
}
