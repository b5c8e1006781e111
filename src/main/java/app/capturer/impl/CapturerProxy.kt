/*
 * Builds a java.lang.reflect dynamic proxy for the interface clazz, with a new ManagedCapturer
 * handling all of its calls. Each Capturer method here is forwarded to that proxy. During
 * construction this object is handed to the ManagedCapturer as its observer. Lifecycle callbacks
 * therefore come back here and go on to the optional observer, with the proxy rather than the
 * inner instance as the capturer argument. clazz must be an interface, as Proxy requires, and must
 * be a Capturer type, or the cast fails when the proxy is created.
 */
package app.capturer.impl

import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerState
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import java.lang.reflect.Proxy
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
class CapturerProxy<T : Any>(
    clazz: KClass<T>,
    context: AppCompatActivity,
    stream: Stream,
    videoController: VideoController<*, *>?,
    audioController: AudioController?,
    val observer: CapturerObserver<VideoController<*, *>, AudioController>? = null
) : Capturer<VideoController<*, *>, AudioController>, CapturerObserver<VideoController<*, *>, AudioController> {

    /**
     * The proxy's InvocationHandler is the ManagedCapturer, so each call made on delegate runs the
     * matching method on that instance.
     */
    val delegate = Proxy.newProxyInstance(clazz.java.classLoader, arrayOf(clazz.java), ManagedCapturer<VideoController<*, *>, AudioController>(context, stream, videoController, audioController, this)) as Capturer<VideoController<*, *>, AudioController>

    /**
     * These values are read once, when the proxy is constructed; the state is read from the
     * capturer each time, as it changes.
     */
    override val video: VideoController<*, *>? = delegate.video
    override val audio: AudioController? = delegate.audio
    override val id: String = delegate.id
    override val state: CapturerState get() = delegate.state
    override val stream: Stream = delegate.stream

    override fun start() {
        delegate.start()
    }

    override fun resume(options: ((Capturer.ResumeOptions) -> Unit)?): Capturer.ResumeOptions = delegate.resume(options)

    override fun pause(options: ((Capturer.PauseOptions) -> Unit)?): Capturer.PauseOptions = delegate.pause(options)

    override fun destroy() {
        delegate.destroy()
    }

    override fun removeAllObservers() {
        delegate.removeAllObservers()
    }

    /**
     * The value returned is whatever the managed instance returns, which is itself, so chained
     * calls reach it directly rather than through delegate.
     */
    override fun addCapturerObserver(observer: CapturerObserver<VideoController<*, *>, AudioController>): Capturer<VideoController<*, *>, AudioController> = delegate.addCapturerObserver(observer)

    override fun removeCapturerObserver(observer: CapturerObserver<VideoController<*, *>, AudioController>): Capturer<VideoController<*, *>, AudioController> = delegate.removeCapturerObserver(observer)

    /**
     * The capturer argument is the inner instance; delegate is passed in its place so observers
     * see the proxy.
     */
    override fun onCapturerStarted(capturer: Capturer<VideoController<*, *>, AudioController>, stream: Stream) {
        observer?.onCapturerStarted(delegate, stream)
    }

    override fun onCapturerError(capturer: Capturer<VideoController<*, *>, AudioController>, error: CapturerException) {
        observer?.onCapturerError(delegate, error)
    }

    override fun onCapturerResumed(capturer: Capturer<VideoController<*, *>, AudioController>) {
        observer?.onCapturerResumed(delegate)
    }

    override fun onCapturerPaused(capturer: Capturer<VideoController<*, *>, AudioController>) {
        observer?.onCapturerPaused(delegate)
    }

    override fun onCapturerDestroyed(capturer: Capturer<VideoController<*, *>, AudioController>) {
        observer?.onCapturerDestroyed(delegate)
    }
}
