/*
 * Drives a frame provider and an optional frame dispatcher through one video lifecycle and mirrors
 * the enabled flag onto an optional stream. Init registers an observer on the provider,
 * initializes the dispatcher and then hands it to the provider; without a dispatcher, init fails
 * instead. Start and stop run on the provider first, then the dispatcher, and failure uses the
 * same teardown as dispose.
 */
package app.video.control

import com.privator.core_av.Stream
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.dispose
import com.privator.core_av.capturer.video.fail
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameProviderObserver
import com.privator.core_av.capturer.video.provider.dispose
import com.privator.core_av.capturer.video.provider.getObservers
import com.privator.core_av.capturer.video.provider.init
import com.privator.core_av.capturer.video.provider.start
import com.privator.core_av.capturer.video.provider.stop
import com.privator.core_av.capturer.video.stop

class StreamVideoController(
    override val frameProvider: FrameProvider,
    override val frameDispatcher: FrameDispatcher? = null,
    val stream: Stream? = null
) : VideoController<FrameProvider, FrameDispatcher> {

    /**
     * Provider stop, dispose and failure are routed to this controller's stop, dispose and fail,
     * while provider start is ignored.
     */
    val observer = object : FrameProviderObserver {
        override fun onStart(provider: FrameProvider) = Unit
        override fun onStop(provider: FrameProvider) = stop()
        override fun onDispose(provider: FrameProvider) = dispose()
        override fun onFailure(provider: FrameProvider, error: FrameProvider.Exception) = fail()
    }

    // Without a stream the stored flag is reported; otherwise the stream's mute state decides
    override var videoEnabled = true
        get() = if (stream == null) field else runCatching { !stream!!.isVideoMuted }.getOrDefault(false)
        set(value) {
            field = value
            stream?.setVideoEnabled(value)
        }

    override fun onStart() {
        frameProvider.start()
        frameDispatcher?.start()
    }

    override fun onInit() {
        // As with audio, an off state read before init is written again after the provider gets
        // its dispatcher, so the stream ends up disabled.
        val prevOff = !videoEnabled
        if (frameDispatcher != null) {
            frameProvider.getObservers().add(observer)
            frameDispatcher.init()
            frameProvider.init(frameDispatcher)
            if (prevOff) videoEnabled = false
        } else {
            fail()
        }
    }

    override fun onDispose() {
        // The observer is detached before the provider is disposed, so no dispose notification
        // from the provider reaches this controller's observer and calls dispose again.
        frameProvider.getObservers().remove(observer)
        frameProvider.dispose()
        frameDispatcher?.dispose()
    }

    override fun onStop() {
        frameProvider.stop()
        frameDispatcher?.stop()
    }

    override fun onFailure() {
        onDispose()
    }
}
