package com.privator.core_av.view

import android.content.Context
import android.graphics.Bitmap
import android.os.HandlerThread
import android.util.AttributeSet
import android.widget.FrameLayout
import com.badoo.mobile.util.WeakHandler
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.view.renderer.ProxyVideoSink
import com.privator.core_av.view.renderer.RendererFrameEvents
import com.privator.core_av.view.renderer.ViewRenderer
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * StreamView. Class that manage a stream showing
 * @property viewObservers OnViewStatusObservable
 * @property isAudioPlaying Boolean
 * @property renderThread WeakHandler
 * @property rendererEvents RendererFrameEvents?
 * @property streamRef WeakReference<Stream>? current stream pointed by the view
 * @property renderer ViewRenderer the renderer that shows the stream
 * @property currentScaleType ScaleType the scale type currently used
 * @property isPlaying AtomicBoolean
 * @property isRendering Boolean
 * @property proxyRenderer ProxyVideoSink?
 * @property frameRotation Int
 * @property frameWidth Int
 * @property frameHeight Int
 * @property detachedFromWindow Boolean
 * @constructor
 */
abstract class StreamView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * A dedicated thread delivers observer callbacks for captures, keeping them off the caller's
     * thread and off the EGL renderer thread. It is quit when the view is stopped or detached, and
     * the next capture starts a new one.
     */
    private var renderHandler: WeakHandler? = null
    private val renderThread: WeakHandler
        get() = synchronized(this) { renderHandler ?: HandlerThread("renderThread").apply { start() }.run { WeakHandler(looper) }.also { renderHandler = it } }

    private fun quitRenderThread() = synchronized(this) { renderHandler?.looper?.quitSafely(); renderHandler = null }

    /**
     * Add a view status observer that will be notified when the stream can be shown
     * @param viewObserver OnViewStatusObserver the observer to add
     */
    fun addViewStatusObserver(viewObserver: OnViewStatusObserver) {
        viewObservers.addObserver(viewObserver)
    }

    /**
     * Remove the view status observer
     * @param viewObserver OnViewStatusObserver the observer to remove
     */
    fun removeViewStatusObserver(viewObserver: OnViewStatusObserver) {
        viewObservers.removeObserver(viewObserver)
    }

    /**
     * Remove all observers
     */
    fun removeAllObservers() {
        viewObservers.removeAllObservers()
    }

    /**
     * Capture a frame of the rendering stream if present
     */
    fun captureFrame() {
        // Observers always get a callback, with null when there is nothing to capture, so callers
        // waiting on a frame are not left hanging.
        if (!isRendering || streamRef?.get()?.isVideoMuted == true) { // No frame is captured while not rendering or with muted video
            renderThread.post { viewObservers.onFrameCaptured(null) }
            return
        }

        // The listener removes itself after the first frame, so each call yields one capture;
        // removal is posted on the render thread together with the callback.
        val listener = object : EglRenderer.FrameListener {
            override fun onFrame(bitmap: Bitmap?) {
                renderThread.post {
                    viewObservers.onFrameCaptured(bitmap)
                    renderer.removeFrameListener(this)
                }
            }
        }
        renderer.addFrameListener(listener)
    }

    /**
     * Resume the stream render if present
     */
    fun resume() {
        val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
        val stream = streamRef?.get() ?: kotlin.run {
            coreAV.logger?.error(CoreLogger.STREAM_VIDEO_VIEW, message = "The stream is no longer attached to the view!")
            return
        }
        play(stream)
    }

    /**
     * Pause the stream render if present
     */
    fun pause() {
        // Pausing keeps the last image on screen and the stream reference, so resume can replay
        // it.
        release(false, true)
    }

    /**
     * Stop the stream render if present
     */
    fun stop() {
        // Clearing the reference after release means resume and reattach find no stream and do
        // nothing.
        release()
        streamRef?.clear()
        streamRef = null
        quitRenderThread()
    }

    var isAudioPlaying: Boolean = false

    var frameWidth = 0

    var frameHeight = 0

    var frameRotation = 0

    var isRendering = false

    var currentScaleType: ScaleType = ScaleType.FIT

    /**
     * Inflate the view layout resource
     */
    abstract fun inflateLayoutRes(): Int

    /**
     * Read xml attributes eventually handled
     */
    abstract fun handleAttributes(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)

    /**
     * Get the view renderer handled by the view
     */
    internal abstract fun viewRenderer(): ViewRenderer

    /**
     * The renderer for the stream
     */
    private lateinit var renderer: ViewRenderer

    /**
     * Set the strean scale type
     * @param scaleType ScaleType the scale type to be applied
     */
    fun setScaleType(scaleType: ScaleType) {
        currentScaleType = scaleType
        when (currentScaleType) {
            ScaleType.FIT -> renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            ScaleType.FILL -> renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            else -> renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED)
        }
    }

    /**
     * Disable audio playing
     */
    fun disableAudioPlaying(disable: Boolean) {
        // Ignored while not playing; play resets isAudioPlaying from the stream's mute state
        // anyway.
        if (!isPlaying.get()) return
        isAudioPlaying = !disable
        val mediaStream = streamRef?.get()?.mediaStream ?: return
        // Only remote tracks are toggled; for a local stream just the flag changes.
        if (streamRef?.get()?.isRemote == true) mediaStream.audioTracks?.forEach { t -> t.setEnabled(!disable) }
    }

    /**
     * Disable video rendering
     */
    fun disableVideoRendering(disable: Boolean) {
        // Ignored while not playing, since proxyRenderer and the tracks are only wired up during
        // play.
        if (!isPlaying.get()) return
        isRendering = !disable
        proxyRenderer?.disableRendering(disable)

        val mediaStream = streamRef?.get()?.mediaStream ?: return
        if (streamRef?.get()?.isRemote == true) mediaStream.videoTracks?.forEach { t -> t.setEnabled(!disable) }
    }

    /**
     * Allows to mirror the stream. Useful for mirroring local stream
     */
    fun setMirror(enable: Boolean) {
        renderer.setMirror(enable)
    }

    fun play(stream: Stream) {
        val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

        // The compare-and-set makes play and release mutually exclusive: a second play without an
        // intervening pause or stop is rejected, and release only runs its teardown once per play.
        if (!isPlaying.compareAndSet(false, true)) {
            coreAV.logger?.warn(CoreLogger.STREAM_VIDEO_VIEW, message = "The view is already rendering!! Pause/Stop the rendering and play again! ${stream.streamId}")
            return
        }

        streamRef = WeakReference(stream)

        isAudioPlaying = !stream.isAudioMuted

        // Without a video track nothing is rendered and onRenderingStarted is not emitted, yet
        // isPlaying stays true until released.
        if ((stream.mediaStream?.videoTracks?.size ?: 0) > 0) {
            /* The renderer renders images received from a MediaStream (local/remote) to an EGL surface. Call init() to initialize the renderer
            with the shared EGL context and a callback for acknowledging when the first frame has been rendered. */
            rendererEvents = object : RendererFrameEvents {
                override fun onFirstFrameRendered(width: Int, height: Int, rotation: Int) {
                    isRendering = true
                    frameWidth = width
                    frameHeight = height
                    frameRotation = rotation
                    viewObservers.onFirstFrameRendered()
                }

                override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
                    // Prevent notifying the view size changed more times if the values are the same
                    if (frameWidth != width || frameHeight != height || frameRotation != rotation) {
                        frameWidth = width
                        frameHeight = height
                        frameRotation = rotation
                        viewObservers.onViewSizeChanged(width, height, rotation)
                    }
                }
            }.also {
                /* The proxy video sink is a bridge between the videotrack and the renderer. Frames are passed to renderer
                using this proxy class. */
                proxyRenderer = ProxyVideoSink()
                // Throws if the shared EGL base has not been created on the core instance.
                val baseContext = coreAV.rootEglBase?.eglBaseContext!!

                renderer.init(baseContext, it)
                proxyRenderer!!.setTarget(renderer)
                // Emit view status before frames can flow, so it comes ahead of the first-frame event
                viewObservers.onRenderingStarted()

                /* This is where we complete the pipeline - adding the videoTrack object as a source to the VideosinkRenderer.
                The videoTrack will then render all frames to the renderer. */
                try {
                    // Only the first video track is attached; a failure here leaves the renderer
                    // initialised but without frames.
                    stream.mediaStream?.videoTracks?.get(0)?.addSink(proxyRenderer)
                } catch (e: Throwable) {
                    //No fatal error
                }
            }
        }
    }

    private fun release(clearImage: Boolean = true, paused: Boolean = false) {
        // Only a view that is currently playing tears down; calling pause or stop twice leaves
        // observers notified a single time.
        if (isPlaying.compareAndSet(true, false)) {
            isRendering = false
            if (clearImage) renderer.clearImage()
            // The renderer is released before the sink is detached, so frames still arriving
            // through the proxy hit a released renderer rather than a stale target;
            // setTarget(null) below then cuts the proxy off.
            renderer.release()
            try {
                proxyRenderer?.setTarget(null)

                // The track is reached through the weak reference; if the stream has already been
                // collected, removeSink is skipped and only the proxy's target being cleared stops
                // delivery.
                streamRef?.get()?.mediaStream?.videoTracks?.forEach { track -> track.removeSink(proxyRenderer) }

                rendererEvents = null
                proxyRenderer = null
            } catch (e: Throwable) {
            }
            if (paused) viewObservers.onRenderingPaused() else viewObservers.onRenderingStopped()
        }
    }

    /*---------------------
        MEMBERS
     ---------------------*/

    private val isPlaying: AtomicBoolean = AtomicBoolean(false)
    private var streamRef: WeakReference<Stream>? = null
    private var rendererEvents: RendererFrameEvents? = null
    private var proxyRenderer: ProxyVideoSink? = null
    private var detachedFromWindow: Boolean = false

    private var viewObservers: OnViewStatusObservable = OnViewStatusObservable()

    init {
        inflate(context, inflateLayoutRes(), this)
        renderer = viewRenderer()
        // Applies the default FIT to the renderer before attributes may change it.
        setScaleType(currentScaleType) // Set scalingType on
        handleAttributes(context, attrs, defStyleAttr)
    }

    override fun onAttachedToWindow() {
        // play is only retried when the view was playing at detach time and the stream is still
        // reachable; otherwise the flag stays set.
        if (detachedFromWindow) {
            streamRef?.get()?.let {
                play(it)
                detachedFromWindow = false
            }
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        quitRenderThread()
        if (!isPlaying.get()) return
        // The flag lets onAttachedToWindow resume the same stream; stop clears streamRef, so a
        // stopped view is not restarted on reattach.
        detachedFromWindow = true
        pause()
    }
}
