/*
 * Draws WebRTC video frames onto a TextureView by handing each frame to an EglRenderer, which
 * draws into the view's SurfaceTexture from when it becomes available until it is destroyed.
 * onFrame records the frame's rotated size and rotation under layoutLock, reports changes to
 * rendererEvents and posts a surface-size update to the main thread. On the main thread, onMeasure
 * sizes the view through VideoLayoutMeasure, and onLayout passes the aspect ratio to the EGL
 * renderer and recomputes the surface size, applying a transform matrix when the hardware scaler
 * is on. isRenderingPaused makes size updates and event reporting skip their work until it is
 * cleared. init must run on the main thread before events are reported, and release clears the
 * events and the first-frame flag.
 */
package com.privator.core_av.view.renderer

import android.content.Context
import android.content.res.Resources
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.AttributeSet
import android.view.TextureView
import com.badoo.mobile.util.WeakHandler
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.utils.logging.CoreLogger
import java.util.concurrent.CountDownLatch
import kotlin.math.min
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.ThreadUtils
import org.webrtc.VideoFrame

/**
 * [TextureView] implementation of [ViewRenderer]
 * @param context the context
 * @param attrs the attr set
 */
class TextureViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextureView(context, attrs), ViewRenderer, TextureView.SurfaceTextureListener {

    companion object {
        private const val TAG = "TextureViewRenderer"
    }

    private val videoLayoutMeasure = RendererCommon.VideoLayoutMeasure()
    /**
     * Named with resourceName, which prefixes the view's resource entry name when the id has one.
     */
    private val eglRenderer = EglRenderer(resourceName)
    /**
     * Non-null only between init and release; resolution and first-frame events are reported only
     * while it is set.
     */
    private var rendererEvents: RendererFrameEvents? = null
    /**
     * Guards the frame size, rotation and pause flag, which the frame-delivery thread and the main
     * thread both read and write.
     */
    private val layoutLock = Any()
    /**
     * Set by pauseVideo or setFpsReduction(0f), and cleared by disableFpsReduction or a nonzero
     * fps.
     */
    private var isRenderingPaused = false
    private var isFirstFrameRendered = false
    /**
     * Last reported rotated frame size, zero until the first frame is reported; zero means no
     * known size, so layout and first-frame reporting return early.
     */
    private var rotatedFrameWidth = 0
    private var rotatedFrameHeight = 0
    private var frameRotation = 0
    private  var enableFixedSize = false
    /**
     * Last surface size applied, also overwritten by the SurfaceTexture callbacks; compared to
     * skip reapplying an unchanged transform.
     */
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    /**
     * Lets the frame-delivery thread run updateSurfaceSize on the main thread, which that method
     * requires.
     */
    private var mainHandler: WeakHandler = WeakHandler(Looper.getMainLooper())

    init {
        surfaceTextureListener = this
    }

    private fun updateSurfaceSize() {
        ThreadUtils.checkIsOnMainThread()
        synchronized(layoutLock) {
            if (isRenderingPaused) {
                return
            }
            // Crops the frame to the layout's aspect ratio. Example: view 1000x500 (ratio 2.0),
            // frame 640x480 (ratio 1.33): drawn size is 640x(640/2.0)=640x320, clamped by the view
            // to 640x320.
            if (enableFixedSize && rotatedFrameWidth != 0 && rotatedFrameHeight != 0 && width != 0 && height != 0) {
                val layoutAspectRatio: Float = (width.toFloat()) / height.toFloat()
                val frameAspectRatio: Float = (rotatedFrameWidth.toFloat()) / rotatedFrameHeight.toFloat()
                val drawnFrameWidth: Int
                val drawnFrameHeight: Int
                if (frameAspectRatio > layoutAspectRatio) {
                    drawnFrameWidth = (rotatedFrameHeight.toFloat() * layoutAspectRatio).toInt()
                    drawnFrameHeight = rotatedFrameHeight
                } else {
                    drawnFrameWidth = rotatedFrameWidth
                    drawnFrameHeight = (rotatedFrameWidth.toFloat() / layoutAspectRatio).toInt()
                }
                val width = min(width, drawnFrameWidth)
                val height = min(height, drawnFrameHeight)
                logMessage("updateSurfaceSize. Layout size: " + width + "x" + height + ", frame size: " + rotatedFrameWidth + "x" + rotatedFrameHeight + ", requested surface size: " + width + "x" + height + ", old surface size: " + surfaceWidth + "x" + surfaceHeight)
                // The transform is rebuilt only when the clamped size differs from the last one
                // applied.
                if (width != surfaceWidth || height != surfaceHeight) {
                    surfaceWidth = width
                    surfaceHeight = height
                    adjustAspectRatio(width, height)
                }
            } else {
                // The transform goes back to identity; zeroing forces the next enabled pass to see a
                // change and reapply it.
                setTransform(null)
                surfaceHeight = 0
                surfaceWidth = 0
            }
            // Runs on every non-paused call, so onMeasure picks up the current frame size and
            // scaling type.
            requestLayout()
        }
    }

    private fun adjustAspectRatio(videoWidth: Int, videoHeight: Int) {
        val viewWidth = width
        val viewHeight = height
        // Height over width. Example: video 640x480, view 1000x500: ratio 0.75, 1000*0.75=750 is
        // not below 500, so height stays 500 and width becomes (500/0.75).toInt()=666, with
        // offsets 167 and 0.
        val aspectRatio = videoHeight.toDouble() / videoWidth

        val newWidth: Int
        val newHeight: Int
        if (viewHeight > (viewWidth * aspectRatio).toInt()) {
            // limited by narrow width; restrict height
            newWidth = viewWidth
            newHeight = (viewWidth * aspectRatio).toInt()
        } else {
            // limited by short height; restrict width
            newHeight = viewHeight
            newWidth = (viewHeight / aspectRatio).toInt()
        }
        val xoff = (viewWidth - newWidth) / 2
        val yoff = (viewHeight - newHeight) / 2
        logMessage("video=" + videoWidth + "x" + videoHeight +
                " view=" + viewWidth + "x" + viewHeight +
                " newView=" + newWidth + "x" + newHeight +
                " off=" + xoff + "," + yoff)
        val txform = Matrix()
        getTransform(txform)
        // setScale replaces the matrix contents with a scale relative to the full view size; the
        // translation then centres the scaled content.
        txform.setScale(newWidth.toFloat() / viewWidth, newHeight.toFloat() / viewHeight)
        txform.postTranslate(xoff.toFloat(), yoff.toFloat())
        setTransform(txform)
    }

    private val resourceName: String
        get() {
            // Resources.NotFoundException is thrown when the view's id has no resource entry, so
            // the prefix is dropped.
            return try {
                resources.getResourceEntryName(id) + ": "
            } catch (e: Resources.NotFoundException) {
                ""
            }
        }

    /**
     * Called from onFrame on whatever thread delivers frames, so all state changes happen under
     * layoutLock.
     */
    private fun updateFrameDimensionsAndReportEvents(frame: VideoFrame) {
        synchronized(layoutLock) {
            if (isRenderingPaused) {
                return
            }
            // Rotation is compared as well, so a rotation change with the same rotated size is
            // still reported. Sizes are stored only while rendererEvents is set.
            if (rendererEvents != null && (rotatedFrameWidth != frame.rotatedWidth || rotatedFrameHeight != frame.rotatedHeight || frameRotation != frame.rotation)) {
                rotatedFrameWidth = frame.rotatedWidth
                rotatedFrameHeight = frame.rotatedHeight
                frameRotation = frame.rotation
                logMessage("Reporting frame resolution changed to " + frame.rotatedWidth + "x" + frame.rotatedHeight + " with rotation " + frame.rotation)
                rendererEvents?.onFrameResolutionChanged(frame.rotatedWidth, frame.rotatedHeight, frame.rotation)
                // Posted rather than called because updateSurfaceSize asserts the main thread; it
                // re-reads the fields under the lock when it runs.
                mainHandler.post { updateSurfaceSize() }
            }
        }
    }

    /**
     * Requires PrivatorCoreAV.instance to be set; the !! throws otherwise.
     */
    private fun logMessage(message: String) {
        (PrivatorCoreAV.instance!! as PrivatorCoreAV).logger?.error(CoreLogger.STREAM_VIDEO_VIEW, message = TAG + "\n" + message)
    }

    override fun init(sharedContext: EglBase.Context, rendererEvents: RendererFrameEvents) {
        // Uses the plain EGL config and a GlRectDrawer.
        init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, GlRectDrawer())
    }

    fun init(sharedContext: EglBase.Context, rendererEvents: RendererFrameEvents, configAttributes: IntArray, drawer: RendererCommon.GlDrawer) {
        ThreadUtils.checkIsOnMainThread()
        // Events are stored before the EGL renderer starts, so frames drawn after init can be
        // reported.
        this.rendererEvents = rendererEvents
        eglRenderer.init(sharedContext, configAttributes, drawer)
    }

    override fun release() {
        eglRenderer.release()
        // Resetting the flag lets onFirstFrameRendered fire again after a later init. The stored
        // frame size is kept, so a resolution event after re-init fires only if the frame differs.
        isFirstFrameRendered = false
        rendererEvents = null
    }

    fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float, drawerParam: RendererCommon.GlDrawer) {
        eglRenderer.addFrameListener(listener, scale, drawerParam)
    }

    override fun addFrameListener(frameListener: EglRenderer.FrameListener, scale: Float) {
        eglRenderer.addFrameListener(frameListener, scale)
    }

    override fun removeFrameListener(frameListener: EglRenderer.FrameListener) {
        eglRenderer.removeFrameListener(frameListener)
    }

    override fun setEnableHardwareScaler(enabled: Boolean) {
        ThreadUtils.checkIsOnMainThread()
        // Applied at once; when disabled, updateSurfaceSize resets the transform to identity.
        enableFixedSize = enabled
        updateSurfaceSize()
    }

    override fun setMirror(mirror: Boolean) {
        eglRenderer.setMirror(mirror)
    }

    override fun setScalingType(scalingType: RendererCommon.ScalingType) {
        ThreadUtils.checkIsOnMainThread()
        videoLayoutMeasure.setScalingType(scalingType)
        // The new scaling type takes effect on the next onMeasure.
        requestLayout()
    }

    fun setScalingType(scalingTypeMatchOrientation: RendererCommon.ScalingType, scalingTypeMismatchOrientation: RendererCommon.ScalingType) {
        ThreadUtils.checkIsOnMainThread()
        videoLayoutMeasure.setScalingType(scalingTypeMatchOrientation, scalingTypeMismatchOrientation)
        requestLayout()
    }

    override fun setFpsReduction(fps: Float) {
        synchronized(layoutLock) {
            // An fps of zero pauses layout work and event reporting here; any other value resumes
            // them.
            isRenderingPaused = fps == 0f
        }
        eglRenderer.setFpsReduction(fps)
    }

    override fun disableFpsReduction() {
        synchronized(layoutLock) {
            isRenderingPaused = false
        }
        eglRenderer.disableFpsReduction()
    }

    override fun pauseVideo() {
        synchronized(layoutLock) {
            isRenderingPaused = true
        }
        // The pause flag stays set until disableFpsReduction or setFpsReduction with a nonzero
        // fps.
        eglRenderer.pauseVideo()
    }

    override fun onFrame(frame: VideoFrame) {
        // The frame is handed to the EGL renderer before its size is recorded and reported.
        eglRenderer.onFrame(frame)
        updateFrameDimensionsAndReportEvents(frame)
    }

    public override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        ThreadUtils.checkIsOnMainThread()
        val size: Point
        // Before the first reported frame, the frame size passed here is 0x0.
        synchronized(layoutLock) { size = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight) }
        setMeasuredDimension(size.x, size.y)
    }

    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        ThreadUtils.checkIsOnMainThread()
        synchronized(layoutLock) {
            if (isRenderingPaused) {
                return
            }
            if (rotatedFrameHeight == 0 || rotatedFrameWidth == 0) {
                return
            }
            // Skipped while paused or before a frame size is known; otherwise the EGL renderer
            // gets the laid-out width over height.
            eglRenderer.setLayoutAspectRatio((right - left).toFloat() / (bottom - top))
            updateSurfaceSize()
        }
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        ThreadUtils.checkIsOnMainThread()
        // The EGL renderer starts drawing into this texture, and the surface size is then set to
        // the texture's size.
        eglRenderer.createEglSurface(surfaceTexture)
        surfaceHeight = height
        surfaceWidth = width
        updateSurfaceSize()
    }

    /**
     * Unlike the other SurfaceTexture callbacks, this one does not assert the main thread.
     */
    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surfaceHeight = height
        surfaceWidth = width
        updateSurfaceSize()
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        ThreadUtils.checkIsOnMainThread()
        val completionLatch = CountDownLatch(1)
        // Blocks the main thread until the EGL surface is released, waiting at most 1000 ms.
        eglRenderer.releaseEglSurface(Runnable { completionLatch.countDown() })
        ThreadUtils.awaitUninterruptibly(completionLatch, 1000)
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        synchronized(layoutLock) {
            if (rotatedFrameHeight == 0 || rotatedFrameWidth == 0) {
                return
            }
            if (isRenderingPaused) {
                return
            }
            // Reported on the first texture update once a frame size is known and rendering is not
            // paused, and only once until release resets the flag.
            if (rendererEvents != null && !isFirstFrameRendered) {
                isFirstFrameRendered = true
                logMessage("Reporting first rendered frame.")
                rendererEvents?.onFirstFrameRendered(rotatedFrameWidth, rotatedFrameHeight, frameRotation)
            }
        }
    }

    override fun clearImage() {
        // Delegated to the EGL renderer; frame-size state and the first-frame flag are left
        // unchanged.
        eglRenderer.clearImage()
    }

}
