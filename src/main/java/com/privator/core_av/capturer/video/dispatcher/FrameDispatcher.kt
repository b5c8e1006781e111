package com.privator.core_av.capturer.video.dispatcher

import android.graphics.SurfaceTexture
import android.os.Handler
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import com.privator.core_av.capturer.video.provider.FrameQuality

/**
 * Delivers the frames of a frame provider to the stream's video track.
 */
interface FrameDispatcher {

    /**
     * The states a frame dispatcher can be in
     */
    enum class State { UNINITIALIZED, INITIALIZED, STARTED, STOPPED, DISPOSED }

    /** The handler of the thread frames are delivered on */
    val handler: Handler

    /** The surface texture that capturers draw their frames into */
    val surfaceTexture: SurfaceTexture

    /**
     * This is writable, and the interface enforces no order between the states. Frames are
     * delivered through the handler's thread.
     */
    var state: State

    /** The quality frames are delivered at */
    var frameQuality: FrameQuality

    fun init()

    fun start()

    fun stop()

    fun dispose()

    /** Delivers a frame that the provider made itself */
    fun dispatch(frame: YuvFrame)

    /** Hands the next frame of the track to the listener */
    fun captureFrame(onCaptureFrameListener: CaptureFrameListener)
}
