package com.privator.core_av.capturer.video.provider

import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher

/**
 * Source of the video frames of a capturer. The lifecycle calls ([init], [start], [stop],
 * [dispose], [fail]) move its [state] and call the matching hook; the hooks' own bodies tell the
 * provider's observers, so implementations call them through super.
 */
interface FrameProvider {

    /**
     * The states a frame provider can be in
     */
    enum class State { UNINITIALIZED, INITIALIZED, STARTED, STOPPED, DISPOSED, FAILED }

    /**
     * A provider failure, as reported to the provider's observers
     */
    class Exception(message: String) : kotlin.Exception(message)

    /** The provider state */
    val state: State get() = record.state

    /** The quality the provider captures at */
    var frameQuality: FrameQuality

    /** Called when the provider is initialized with the dispatcher of its frames */
    fun onInit(frameDispatcher: FrameDispatcher) = Unit

    /** Called when the provider is started, with the size and rate to capture at */
    fun onStart(width: Int, height: Int, fps: Int) = getObservers().onStart(this)

    /** Called when the provider is stopped */
    fun onStop() = getObservers().onStop(this)

    /** Called when the provider is disposed */
    fun onDispose() = getObservers().onDispose(this)

    /** Called when the provider fails */
    fun onFailure(exception: Exception) = getObservers().onFailure(this, exception)

    /** Hands the next captured frame to the listener */
    fun captureFrame(onCaptureFrameListener: CaptureFrameListener)
}
