/*
 * Wraps a CapturerObserver, passing real frames through while remembering their rotated size, and,
 * while ticking, feeds generated frames of that size to the same observer. A single-thread
 * scheduled executor fires every 33 ms, but each tick only posts work to the handler, so frames
 * are built and delivered on the handler's looper thread. No generated frame is sent until a real
 * frame has set a nonzero size. After release, ticking is stopped, the executor is shut down and
 * the observer is dropped.
 */
package app.capture.dispatch

import android.os.Handler
import app.capture.frame.BlackFrameSource
import com.privator.android_common.cached
import com.privator.android_common.getValue
import com.privator.android_common.setValue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.webrtc.CapturerObserver
import org.webrtc.Size
import org.webrtc.VideoFrame

class RepeatingCapturerObserver(
    capturerObserver: CapturerObserver?,
    private val handler: Handler,
) : CapturerObserver {
    private var frameFactory = BlackFrameSource()
    private var observer: CapturerObserver? = capturerObserver
    private var exec: ScheduledExecutorService by cached { Executors.newSingleThreadScheduledExecutor() }
    private var scheduledTask: ScheduledFuture<*>? = null
    private var frameSize = Size(0, 0)

    /**
     * Each tick is skipped when the observer is gone, the handler's looper thread has died or no
     * frame size is known yet.
     */
    private fun newTickTask(): Runnable {
        return Runnable {
            handler.post {
                val o = observer
                if (o != null) {
                    when {
                        handler.looper.thread.isAlive -> {
                            if (frameSize.width != 0 && frameSize.height != 0) {
                                val frame = frameFactory.nextSizedFrame(
                                    width = frameSize.width,
                                    height = frameSize.height,
                                    handler = handler,
                                )

                                // The observer retains the frame if it keeps it; this side's
                                // reference is dropped after delivery.
                                observer?.onFrameCaptured(frame)
                                frame.release()
                            }
                        }
                    }
                }

            }
        }
    }

    override fun onCapturerStarted(success: Boolean) {
        observer?.onCapturerStarted(success)
    }

    override fun onCapturerStopped() {

    }

    override fun onFrameCaptured(frame: VideoFrame) {
        // Rotated dimensions are stored so generated frames match what the observer last saw; a
        // 640x480 frame rotated 90 degrees records 480x640.
        frameSize = Size(frame.rotatedWidth, frame.rotatedHeight)
        observer?.onFrameCaptured(frame)
    }

    // Feeds generated frames of the last captured size roughly every 33 ms.
    fun startTicking() {
        // With a zero initial delay, the first tick fires at once.
        scheduledTask = exec.scheduleAtFixedRate(
            /* command = */ newTickTask(),
            /* initialDelay = */ 0L,
            /* period = */ 33L,
            /* unit = */ TimeUnit.MILLISECONDS
        )

    }

    fun stopTicking() {
        // When no task is scheduled, the failure is absorbed by runCatching; cancel(true) also
        // interrupts a tick that is running.
        runCatching { scheduledTask!!.cancel(true) }
        scheduledTask = null
    }

    fun release() {
        stopTicking()
        // The observer is nulled after shutdown, so a tick already posted to the handler finds no
        // observer and delivers nothing.
        exec.shutdown()
        observer = null
    }
}
