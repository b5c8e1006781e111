package app.capture.frame

import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink

/**
 * Video processor that hands each captured frame on to the source's sink unchanged
 */
internal class PassThroughVideoProcessor : VideoProcessor {

    private var sink: VideoSink? = null

    override fun setSink(sink: VideoSink?) {
        this.sink = sink
    }

    /**
     * Nothing is tracked about the capturer's start or stop.
     */
    override fun onCapturerStarted(success: Boolean) = Unit

    override fun onCapturerStopped() = Unit

    /**
     * With no sink set, the frame is dropped.
     */
    override fun onFrameCaptured(frame: VideoFrame) {
        sink?.onFrame(frame)
    }
}
