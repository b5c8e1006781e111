/*
 * Feeds YUV frames into a WebRTC video track on a media stream, sharing one surface-texture helper
 * and one video source per stream id through registries. Frames are converted on the helper's
 * handler thread and pass through a RepeatingCapturerObserver wrapping the source's capturer
 * observer. The expected order is init, then any number of start and stop calls, then dispose.
 * While started, real frames flow. While stopped, generated frames of the last size keep the track
 * fed.
 */
package app.capture.dispatch

import android.graphics.SurfaceTexture
import android.os.Handler
import app.capture.frame.FrameProcessor
import app.capture.frame.MediaSourceCache
import app.capture.frame.PassThroughVideoProcessor
import app.capture.frame.SurfaceHelperRegistry
import app.capture.frame.toVideoFrame
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

class VideoFrameDispatcher(
    private val streamId: String,
    private val mediaStream: MediaStream,
    private val isScreenShare: Boolean,
    private val peerConnectionFactory: PeerConnectionFactory,
) : FrameDispatcher {
    // A cached helper for this stream is reused only while its thread is still running.
    val surfaceTextureHelper: SurfaceTextureHelper by lazy {
        SurfaceHelperRegistry.getTextureHelper(streamId)
            ?.takeIf { it.handler.looper.thread.isAlive }
            ?: run {
                // This requires the core AV instance to hold a root EGL base; with a null context,
                // the !! throws on first access of the helper.
                val eglBaseContext = (PrivatorCoreAV.instance as PrivatorCoreAV).rootEglBase?.eglBaseContext
                val surface = SurfaceTextureHelper.create(streamId, eglBaseContext!!)
                // Registered so later dispatchers for the same stream id reuse this helper.
                SurfaceHelperRegistry.putTextureHelper(streamId, surface)
                surface
            }
    }
    override val handler: Handler by lazy { surfaceTextureHelper.handler }
    override val surfaceTexture: SurfaceTexture by lazy { surfaceTextureHelper.surfaceTexture }
    override var state: FrameDispatcher.State = FrameDispatcher.State.UNINITIALIZED
    override var frameQuality: FrameQuality = FrameQuality()
        set(value) {
            // An equal quality is ignored, so the source is not re-adapted; setting any new value
            // creates the video source if it does not exist yet.
            if (field == value) return
            field = value
            videoSource.adaptOutputFormat(
                /*outputWidth=*/value.width,
                /*outputHeight=*/value.height,
                /*outputFps=*/value.fps
            )
        }

    private val videoSource: VideoSource by lazy {
        // A source already cached for this stream id is reused; a new one is cached for later
        // dispatchers of the same stream. The cache counts this dispatcher as a user either way.
        (MediaSourceCache.instance.findSource(streamId) as? VideoSource
            ?: peerConnectionFactory.createVideoSource(isScreenShare).also { v ->
                v.setVideoProcessor(PassThroughVideoProcessor())
            }).also { MediaSourceCache.instance.addSource(streamId, it) }
    }

    private val videoTrack by lazy {
        // The id holds this instance's hash code as well as the stream id, so dispatchers sharing
        // a stream do not reuse one plain id.
        peerConnectionFactory.createVideoTrack("ARDAMSv${streamId}${hashCode()}", videoSource)
    }

    private val processor: FrameProcessor by lazy {
        FrameProcessor()
    }

    val repeatingObserver by lazy {
        // Real and generated frames both reach the source through its own capturer observer.
        RepeatingCapturerObserver(
            capturerObserver = videoSource.capturerObserver,
            handler = handler,
        )
    }

    override fun dispatch(frame: YuvFrame) {
        // State and thread are checked before posting and again inside the post, because stop or
        // dispose can run in between.
        if (state != FrameDispatcher.State.STARTED) return
        if (handler.looper.thread.isAlive.not()) return

        handler.post {
            if (state != FrameDispatcher.State.STARTED) return@post
            if (handler.looper.thread.isAlive.not()) return@post
            // Routed through the repeating observer so each frame's size is recorded for the
            // generated frames used after stop.
            frame.toVideoFrame(handler) {
                repeatingObserver.onFrameCaptured(it)
            }
        }
    }

    override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) {
        if (state != FrameDispatcher.State.STARTED) return
        // Each call starts its own coroutine on the main dispatcher; the processor is the sink
        // attached to the track in init.
        CoroutineScope(Dispatchers.Main).launch {
            processor.captureFrameSuspend(onCaptureFrameListener)
        }
    }

    override fun start() {
        // Start is accepted from INITIALIZED or STOPPED. Stopping the ticks leaves only real
        // frames flowing.
        if (state != FrameDispatcher.State.INITIALIZED && state != FrameDispatcher.State.STOPPED) return
        state = FrameDispatcher.State.STARTED
        repeatingObserver.stopTicking()
    }

    override fun stop() {
        if (state != FrameDispatcher.State.STARTED) return
        state = FrameDispatcher.State.STOPPED
        // While stopped, the last known size keeps being filled with generated frames, so the
        // track does not go without frames.
        repeatingObserver.startTicking()
    }

    /**
     * Only an initialized dispatcher is torn down, and only once; dispose failures are swallowed
     * so the registry and cache entries are still removed. The track leaves the stream first, and
     * the source is disposed only by its last user.
     */
    override fun dispose() {
        if (state != FrameDispatcher.State.UNINITIALIZED
            && state != FrameDispatcher.State.DISPOSED
        ) {
            state = FrameDispatcher.State.DISPOSED
            // Released first, so no further generated frames are posted while the track and source
            // are torn down.
            repeatingObserver.release()
            mediaStream.removeTrack(videoTrack)
            runCatching { videoTrack.dispose() }
            if (MediaSourceCache.instance.removeSource(streamId, videoSource)) runCatching { videoSource.dispose() }
            SurfaceHelperRegistry.removeTextureHelper(streamId)
        }
    }

    override fun init() {
        if (state != FrameDispatcher.State.UNINITIALIZED) return

        // The sink is added before the track joins the stream. Once INITIALIZED, start and dispose
        // are accepted.
        videoTrack.addSink(processor)
        mediaStream.addTrack(videoTrack)
        state = FrameDispatcher.State.INITIALIZED
    }
}
