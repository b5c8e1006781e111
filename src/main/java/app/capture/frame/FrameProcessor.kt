package app.capture.frame

import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import kotlinx.coroutines.CompletableDeferred
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * A sink of the video track that hands its next frame, as a [YuvFrame], to each caller of
 * [captureFrameSuspend]. The frame is converted while the track delivers it rather than kept:
 * holding a capturer's frame would keep the capturer from delivering the next one.
 */
internal class FrameProcessor : VideoSink {

    private val waiting = mutableListOf<CompletableDeferred<YuvFrame>>()

    override fun onFrame(frame: VideoFrame) {
        // The waiters are taken and cleared under the lock. Each one gets exactly one frame, and
        // one that registers during the conversion waits for the next frame.
        val waiters = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
        // With nobody waiting, the frame is not converted at all.
        if (waiters.isEmpty()) return
        val yuvFrame = frame.toYuvFrame()
        waiters.forEach { it.complete(yuvFrame) }
    }

    /** Waits for the next frame of the track and hands it to the listener */
    suspend fun captureFrameSuspend(listener: CaptureFrameListener) {
        // Registered before suspending. If the track never delivers another frame, the call stays
        // suspended until it is cancelled.
        val next = CompletableDeferred<YuvFrame>().also { synchronized(waiting) { waiting.add(it) } }
        listener.onFrameCaptured(next.await())
    }
}
