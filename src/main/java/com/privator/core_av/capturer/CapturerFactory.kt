/*
 * Builds capturers from configuration lambdas. The video and audio blocks, often taken from
 * screen(), camera(), application() or default(), run against fresh Video and Audio holders only
 * when create is called, so they can be set in any order beforehand. create then picks a WebRTC
 * PeerConnectionFactory, makes a Stream with a local media stream, and builds the controllers. It
 * hands them, with the observer, to CapturerProxy.
 */
package com.privator.core_av.capturer

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import app.capturer.impl.CapturerProxy
import app.audio.control.StreamAudioController
import app.audio.dispatch.WebRtcAudioDispatcher
import app.capture.dispatch.VideoFrameDispatcher
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.application.ApplicationFrameProvider
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider
import com.privator.core_av.capturer.video.provider.screen.ScreenFrameProvider
import org.webrtc.PeerConnectionFactory
import kotlin.reflect.KClass

data class CapturerFactory(
        var context: AppCompatActivity,
        var observer: CapturerObserver<VideoController<*, *>, AudioController>? = null,
        var video: (Video.() -> Unit)?,
        var audio: (Audio.() -> Unit)?
) {

    /**
     * Starts with no observer and no blocks, then runs the block on this instance so that it can
     * assign them.
     */
    constructor(context: AppCompatActivity, block: (CapturerFactory.() -> Unit)) : this(context, null, null, null) {
        block()
    }

    fun <T : Any> create(clazz: KClass<T>): T {
        val videoConfig = Video()

        video?.invoke(videoConfig)

        val audioConfig = Audio()

        audio?.invoke(audioConfig)

        // The key is the provider's hash code, or the Audio class's hash code when no provider is
        // set; it labels the media stream and both default dispatchers.
        val key = "${videoConfig.frameProvider?.hashCode() ?: Audio::class.java.hashCode()}"

        if (key != null) {

            val usesPeerConnection = videoConfig.frameProvider is CameraFrameProvider || videoConfig.frameProvider is ScreenFrameProvider
            // Camera and screen providers reuse the shared factory from PrivatorCoreAV; other
            // sources get a freshly built factory.
            val factory = if (usesPeerConnection) (PrivatorCoreAV.instance as PrivatorCoreAV).peerConnectionFactory else
                PeerConnectionFactory.builder().createPeerConnectionFactory()

            // The label joins "mediaStream", the stream's id and the key, tying it to this stream
            // and provider.
            val stream = Stream(false).also { it.mediaStream = factory.createLocalMediaStream("mediaStream${it.streamId}${key}") }

            val video = videoConfig.frameProvider?.let { provider ->
                val dispatcher =
                        try {
                            // A preset frameDispatcher is used when set; otherwise a
                            // VideoFrameDispatcher is built, with the flag true only for screen
                            // and application providers.
                            videoConfig.frameDispatcher ?: VideoFrameDispatcher(key,
                                    stream.mediaStream!!,
                                    provider is ScreenFrameProvider || provider is ApplicationFrameProvider,
                                    factory)
                        } catch (e: Throwable) {
                            // Any failure while building the dispatcher is swallowed, and the
                            // controller is then created with a null dispatcher.
                            null
                        }
                VideoController.get(provider!!, dispatcher, stream)
            }

            // Here audio is the factory's audio block, so an audio controller exists only when a
            // block was set, even the empty one from default().
            val audio = audioConfig.takeIf { audio != null }?.let { config ->
                val dispatcher = config.audioDispatcher ?: WebRtcAudioDispatcher(key, stream.mediaStream!!, factory)
                StreamAudioController(dispatcher, stream)
            }

            // The proxy's delegate is cast to the requested type; a delegate of another type makes
            // create throw NullPointerException.
            return CapturerProxy(clazz, context, stream, video, audio, observer).let {
                it.delegate as? T ?: throw NullPointerException("null cannot be cast to non-null type T")
            }
        } else throw RuntimeException("You need to specify at least one type of controller")
    }

    fun create(): Capturer<*, *> {
        return create(Capturer::class)
    }

    @RequiresApi(21)
    fun screen(): (Video.() -> Unit) {
        // Each helper returns a block that picks a provider for the activity only when create runs
        // it.
        return { frameProvider = ScreenFrameProvider[context] }
    }

    fun camera(): Video.() -> Unit {
        return { frameProvider = CameraFrameProvider[context] }
    }

    @RequiresApi(21)
    fun application(): Video.() -> Unit {
        return { frameProvider = ApplicationFrameProvider[context] }
    }

    // Leaves the audio dispatcher unset, so the default one is created
    fun default(): (Audio.() -> Unit) {
        return {}
    }

    /**
     * The video block writes into this holder; a null frameProvider means no video controller is
     * built.
     */
    data class Video(
            var frameProvider: FrameProvider? = null,
            var frameDispatcher: FrameDispatcher? = null
    )

    data class Audio(var audioDispatcher: AudioDispatcher? = null)
}
