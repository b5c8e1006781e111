package com.privator.core_av.capturer.video

import app.video.control.StreamVideoController
import com.privator.core_av.Stream
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import java.lang.ref.WeakReference
import java.util.WeakHashMap

interface VideoController<P : FrameProvider, D : FrameDispatcher> {

    /**
     * The states a video controller can be in
     */
    enum class State {
        DISPOSED,
        FAILED,
        INITIALIZING,
        INITIALIZED,
        STARTED,
        STOPPED
    }

    /**
     * The frame provider
     */
    val frameProvider: P

    /**
     * The frame dispatcher
     */
    val frameDispatcher: D?

    /**
     * Whether local video feedback is enabled
     */
    var videoEnabled: Boolean

    /**
     * Called when the controller is initialized, allowing the concrete controller
     * to initialize itself
     */
    fun onInit()

    /**
     * Called when the controller is started.
     *
     * Allowing the concrete controller implementation to start the frame provider
     */
    fun onStart()

    /**
     * Called when the controller is stopped.
     *
     * Allowing the concrete controller implementation to stop the frame provider
     */
    fun onStop()

    /**
     * Called when the controller is disposed.
     *
     * Allowing the concrete controller implementation to dispose itself
     */
    fun onDispose()

    /**
     * Called when the controller has an error.
     *
     * Allowing the concrete controller implementation to handle the failure
     */
    fun onFailure()

    /** Return the controller state */
    val state: State get() = mState

    /** The observers of the controller state */
    val observers: MutableCollection<VideoControllerObserver> get() = record.observers

    companion object {

        private val videoControllers = WeakHashMap<String, WeakReference<VideoController<*, *>>>()

        /**
         * Return the started [VideoController] cached for the given provider and stream,
         * or create a new concrete one
         * @param frameProvider the [FrameProvider] to use to capture video frames
         * @param frameDispatcher the [FrameDispatcher] to use to dispatch video frames
         * @param stream the stream you want to capture
         * @return a concrete [VideoController] to control the video capture
         */
        fun get(frameProvider: FrameProvider, frameDispatcher: FrameDispatcher?, stream: Stream): VideoController<*, *> {
            // Cache key is the provider's class name followed by the stream hash, so two providers
            // of the same class on the same stream share one entry.
            val name = frameProvider::class.java.simpleName + stream.hashCode()
            // The entry may hold a cleared weak reference, which yields null here and falls
            // through to creating a new controller.
            var controller = videoControllers[name]?.get()

            // Only a STARTED controller is reused; one that is initializing, stopped, failed or
            // disposed is replaced by a fresh one.
            if (controller?.state != State.STARTED) {
                controller = null
            }

            if (controller != null) {
                // The entry is removed and put back so the stored key object is the freshly built
                // string, keeping the entry alive only as long as that key stays reachable in the
                // weak map.
                videoControllers.remove(name)
                videoControllers[name] = WeakReference(controller)
            } else {
                // The passed provider and dispatcher are used only when a new controller is built;
                // a reused controller keeps the ones it was created with.
                controller = StreamVideoController(frameProvider, frameDispatcher, stream)
                videoControllers.remove(name)
                videoControllers[name] = WeakReference(controller)
            }
            return controller
        }
    }
}
