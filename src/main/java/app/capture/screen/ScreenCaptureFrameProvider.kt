/*
 * Drives screen capture by first getting a projection permission result from a FrameSource, and
 * only then building a ScreenCapturerAndroid from that result's intent. Both onInit and onStart go
 * through acquireProjection, which shares a single deferred job, so the source is asked only once
 * and later callers wait on the same result. Quality updates from the source rewrite frameQuality,
 * which pushes the new format to the capturer and the dispatcher. onDispose cancels the job and
 * releases the source.
 */
package app.capture.screen

import android.content.Intent
import android.media.projection.MediaProjection
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import app.capture.provider.CapturerFrameProvider
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.dispose
import com.privator.core_av.capturer.video.provider.fail
import com.privator.core_av.capturer.video.provider.screen.ScreenFrameProvider
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.webrtc.ScreenCapturerAndroid

/**
 * Screen frame provider that obtains the [MediaProjection] permission intent from a [FrameSource]
 * and captures the screen through WebRTC [ScreenCapturerAndroid].
 *
 * Quality changes reported by the source are applied to [frameQuality] and forwarded to the dispatcher.
 */
@RequiresApi(21)
class ScreenCaptureFrameProvider(context: AppCompatActivity, capturer: ScreenCapturerAndroid? = null) :
    CapturerFrameProvider<ScreenCapturerAndroid>(context, capturer), ScreenFrameProvider {

    /**
     * When the projection stops, the whole provider is disposed. onStop and onDispose set this to
     * null, and createCapturer then passes null.
     */
    var projectionCallback: MediaProjection.Callback? = object : MediaProjection.Callback() {
        override fun onStop() = dispose()
    }

    /**
     * Created on the first acquireProjection call and never reset, so later calls reuse its
     * result, including a null one.
     */
    var captureJob: Deferred<ProjectionFrameSource.CaptureResult?>? = null

    var projectionIntent: Intent? = null

    var frameSource: FrameSource? =
        ProjectionFrameSource.createFrameSource(context, ScreenFrameProvider::class.simpleName!!)

    override var frameQuality: FrameQuality = ProjectionFrameSource.frameQualityFor(context)
        set(value) {
            // Equal values return early, so the capturer is not reconfigured. With no capturer
            // yet, only the field changes.
            if (field == value) return
            field = value
            capturer?.changeCaptureFormat(value.width, value.height, value.fps)
        }

    fun acquireProjection(
        success: () -> Unit,
        failure: (() -> Unit)? = null
    ) {
        if (captureJob == null)
            captureJob = MainScope().async {
                val source = frameSource ?: return@async null
                val result = source.awaitCaptureResult() ?: return@async null
                projectionIntent = result.intent
                result
            }

        // Each call adds its own handler, and on a finished job it runs at once. Success depends
        // only on whether an intent was stored.
        captureJob?.invokeOnCompletion {
            if (projectionIntent != null) success()
            else failure?.invoke()
        }
    }

    /**
     * Returns null until a projection intent has been obtained.
     */
    override fun createCapturer(context: AppCompatActivity): ScreenCapturerAndroid? =
        projectionIntent?.let { ScreenCapturerAndroid(it, projectionCallback) }

    override fun onInit(frameDispatcher: FrameDispatcher) {
        acquireProjection(
            { super<CapturerFrameProvider>.onInit(frameDispatcher) },
            { fail(FrameProvider.Exception("User denied permissions")) }
        )
    }

    override fun onStart(width: Int, height: Int, fps: Int) {
        frameSource?.addQualityListener {
            frameQuality = FrameQualityUtils.adjustQuality(frameQuality) { true }
            dispatcher?.frameQuality = frameQuality
        }

        // The passed width, height and fps are ignored. Capture starts with frameQuality, which
        // the listener above may already have adjusted.
        acquireProjection({ super<CapturerFrameProvider>.onStart(frameQuality.width, frameQuality.height, frameQuality.fps) })
    }

    override fun onStop() {
        projectionCallback = null
        super<CapturerFrameProvider>.onStop()
    }

    override fun onDispose() {
        projectionCallback = null
        // Cancelling completes the job, so pending acquireProjection handlers still run. They
        // report failure unless an intent was already stored.
        captureJob?.cancel()
        frameSource?.dispose()
        frameSource = null
        super<CapturerFrameProvider>.onDispose()
    }
}
