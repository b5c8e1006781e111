/*
 * Fans capturer events out to all registered observers: the class is both the registry and a
 * CapturerObserver, so one instance can be handed to a capturer, and each callback runs a task
 * through coreAV.executor.executeOnMain that calls the same method on every observer.
 */
package com.privator.core_av.capturer

import app.webrtc.util.executeOnMain
import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import core.observers.ObserverRegistry

internal class CapturerObservable<V : VideoController<*, *>, A : AudioController> :
    ObserverRegistry<CapturerObserver<V, A>>(), CapturerObserver<V, A> {

    /**
     * The observer list is read when the posted task runs, not when the event is raised.
     */
    override fun onCapturerResumed(capturer: Capturer<V, A>) = coreAV.executor.executeOnMain {
        observers.forEach { o -> o.onCapturerResumed(capturer) }
    }

    override fun onCapturerPaused(capturer: Capturer<V, A>) = coreAV.executor.executeOnMain {
        observers.forEach { o -> o.onCapturerPaused(capturer) }
    }

    override fun onCapturerStarted(capturer: Capturer<V, A>, stream: Stream) =
        coreAV.executor.executeOnMain {
            observers.forEach { o -> o.onCapturerStarted(capturer, stream) }
        }

    override fun onCapturerError(capturer: Capturer<V, A>, error: CapturerException) =
        coreAV.executor.executeOnMain {
            observers.forEach { o -> o.onCapturerError(capturer, error) }
        }

    override fun onCapturerDestroyed(capturer: Capturer<V, A>) =
        coreAV.executor.executeOnMain {
            observers.forEach { o -> o.onCapturerDestroyed(capturer) }
        }
}
