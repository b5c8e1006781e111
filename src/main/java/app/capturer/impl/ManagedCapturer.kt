/*
 * Drives a stream's optional video and audio controllers through start, pause, resume and destroy,
 * with the state field gating each step. start runs only from DESTROYED, pause only from RUNNING,
 * resume only from PAUSED, and teardown from any state but DESTROYED. Each completed step is
 * reported through the observable. It also listens to the video controller, turning its failure,
 * stop and disposal into an error, a pause or teardown, and ties teardown to the activity's
 * destruction. As an InvocationHandler it runs every call made on a dynamic proxy against itself.
 */
package app.capturer.impl

import androidx.appcompat.app.AppCompatActivity
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerObservable
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerState
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.audio.dispose
import com.privator.core_av.capturer.audio.init
import com.privator.core_av.capturer.audio.start
import com.privator.core_av.capturer.audio.stop
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.VideoControllerObserver
import com.privator.core_av.capturer.video.dispose
import com.privator.core_av.capturer.video.init
import com.privator.core_av.capturer.video.start
import com.privator.core_av.capturer.video.stop
import com.privator.core_av.utils.logging.CoreLogger
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.UUID

@Suppress("UNCHECKED_CAST")
internal class ManagedCapturer<V : VideoController<*, *>, A : AudioController>(context: AppCompatActivity, override val stream: Stream, override val video: V?, override val audio: A?, observer: CapturerObserver<V, A>? = null) : Capturer<V, A>, VideoControllerObserver, InvocationHandler {

    /**
     * DESTROYED is both the initial and the final state, so a destroyed capturer can be started
     * again, and destroying one that never started does nothing.
     */
    override val id = UUID.randomUUID().toString()
    override var state: CapturerState = CapturerState.DESTROYED

    @Transient
    var observable = CapturerObservable<V, A>()
    /**
     * The !! throws when the core instance is not set, so the core has to exist before any
     * capturer is built.
     */
    private val core: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

    /**
     * Assigned in init, through the setter: a non-null reference to a live activity binds
     * destroy() to that activity's destruction.
     */
    var activityRef: WeakReference<AppCompatActivity>? = null
        set(value) {
            // destroy the capturer together with the bound activity
            value?.get()?.let {
                LifecyleBinder.bind(it, object : LifecycleEvents {
                    override fun create() {}

                    override fun start() {}

                    override fun resume() {}

                    override fun pause() {}

                    override fun stop() {}

                    override fun destroy() {
                        this@ManagedCapturer.destroy()
                    }
                })
            }
            // Binding happens only while the referent is alive; assigning null, as disposeThen
            // does, binds nothing.
            field = value
        }

    private var videoWasEnabled: Boolean = video?.videoEnabled == true
    private var audioWasEnabled: Boolean = audio?.audioEnabled == true

    init {
        activityRef = WeakReference(context)
        observer?.let { addCapturerObserver(observer) }
    }

    private fun disposeThen(finish: () -> Unit) {
        if (state == CapturerState.DESTROYED)
            return

        // The state changes first, so any nested or later call, such as the activity's destroy
        // after an explicit one, stops at the guard above.
        state = CapturerState.DESTROYED
        core.logger?.info(CoreLogger.CAPTURER, message = "Capturer disposing")

        // Removing this observer before stop() and dispose() keeps any state changes they raise
        // from reaching onStateChanged.
        video?.observers?.remove(this)
        video?.stop()
        video?.dispose()

        audio?.stop()
        audio?.dispose()

        stream.mediaStream = null
        activityRef?.clear()
        activityRef = null

        // Observers hear of destruction before finish runs, so reportError delivers destroyed,
        // then the error, then clears them.
        observable.onCapturerDestroyed(this@ManagedCapturer)
        finish()
    }

    /**
     * If the capturer is already DESTROYED, disposeThen returns early and the error is not
     * reported.
     */
    private fun reportError(error: CapturerException) {
        disposeThen {
            observable.onCapturerError(this, error)
            removeAllObservers()
        }
    }

    override fun addCapturerObserver(observer: CapturerObserver<V, A>): Capturer<V, A> {
        observable.addObserver(observer)
        return this
    }

    override fun removeCapturerObserver(observer: CapturerObserver<V, A>): Capturer<V, A> {
        observable.removeObserver(observer)
        return this
    }

    override fun removeAllObservers() {
        observable.removeAllObservers()
    }

    override fun destroy() {
        disposeThen { removeAllObservers() }
    }

    override fun start() {
        if (state != CapturerState.DESTROYED) return
        core.logger?.info(CoreLogger.CAPTURER, message = "Starting capturer")

        // Video state changes are watched from before init; the capturer becomes RUNNING only
        // after both controllers have started.
        video?.apply {
            observers.add(this@ManagedCapturer)
            init()
            start()
        }

        audio?.apply {
            init()
            start()
        }

        core.logger?.info(CoreLogger.CAPTURER, message = "Capturer started")
        state = CapturerState.RUNNING
        observable.onCapturerStarted(this, stream)
    }

    override fun onStateChanged(state: VideoController.State) {
        video?.let {
            // This state is the controller's, shadowing the property. A STOPPED video pauses with
            // pauseAudio false, leaving audio running; outside RUNNING that pause has no effect.
            when (state) {
                VideoController.State.DISPOSED -> destroy()
                VideoController.State.FAILED -> reportError(CapturerException(" Capturer failed."))
                VideoController.State.STOPPED -> pause { it.pauseAudio = false }
                else -> {
                    //no-op
                }
            }
        }
    }

    override fun pause(options: ((Capturer.PauseOptions) -> Unit)?): Capturer.PauseOptions {
        val pauseOptions = Capturer.PauseOptions()
        if (state != CapturerState.RUNNING) return pauseOptions

        // The lambda edits a fresh PauseOptions, which is returned whether or not anything paused.
        // Example: pause { it.pauseAudio = false } keeps audio running and, if pauseVideo remains
        // true, stops video and moves to PAUSED.
        options?.invoke(pauseOptions)
        if (!pauseOptions.pauseVideo && !pauseOptions.pauseAudio) {
            core.logger?.warn(CoreLogger.CAPTURER, message = "The capturer will not be paused. Please pause at least one of the controllers.")
            return pauseOptions
        }

        videoWasEnabled = video?.videoEnabled == true
        audioWasEnabled = audio?.audioEnabled == true

        if (pauseOptions.pauseVideo) video?.stop()
        if (pauseOptions.pauseAudio) audio?.stop()

        state = CapturerState.PAUSED
        observable.onCapturerPaused(this)

        return pauseOptions
    }

    override fun resume(options: ((Capturer.ResumeOptions) -> Unit)?): Capturer.ResumeOptions {
        val resumeOptions = Capturer.ResumeOptions()
        if (state != CapturerState.PAUSED) return resumeOptions

        // The state becomes RUNNING even when only one flag is set, so a controller paused earlier
        // but not resumed now stays stopped.
        options?.invoke(resumeOptions)
        if (!resumeOptions.resumeAudio && !resumeOptions.resumeVideo) {
            core.logger?.warn(CoreLogger.CAPTURER, message = "The capturer will not be resumed. Please resume at least one of the controllers.")
            return resumeOptions
        }

        if (resumeOptions.resumeVideo)
            video?.apply {
                // The enabled flag saved at the last pause is restored before start, overriding
                // any change made meanwhile.
                videoEnabled = videoWasEnabled
                start()
            }

        if (resumeOptions.resumeAudio)
            audio?.apply {
                audioEnabled = audioWasEnabled
                start()
            }

        state = CapturerState.RUNNING
        observable.onCapturerResumed(this)
        return resumeOptions
    }

    /**
     * Invokes the proxied method on this capturer instance.
     */
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    override fun invoke(`object`: Any?, method: Method?, args: Array<Any?>?): Any? {
        return try {
            // Proxy passes null args for methods without parameters, hence the two branches. The
            // proxy object is ignored and method runs on this, so it must be one this class
            // implements.
            when {
                // A null method yields null. Exceptions thrown by the target arrive wrapped in
                // InvocationTargetException, and are thrown on unwrapped.
                args.isNullOrEmpty() -> method?.invoke(this)
                else                 -> method?.invoke(this, *args)
            }
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}
