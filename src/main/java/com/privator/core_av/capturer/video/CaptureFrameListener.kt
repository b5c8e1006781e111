package com.privator.core_av.capturer.video

/**
 * Receives a frame captured from a video track
 */
fun interface CaptureFrameListener {
    /**
     * Receives the one frame asked for through captureFrame.
     */
    fun onFrameCaptured(frame: VideoFrame)
}
