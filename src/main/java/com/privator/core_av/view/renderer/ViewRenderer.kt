package com.privator.core_av.view.renderer

import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

/**
 * View that handles rendering a video track and also provides fps control for it
 */
interface ViewRenderer : VideoSink {
    /**
     * Initialize this class
     *
     * @param sharedContext EglBase.Context
     * @param rendererEvents RendererFrameEvents
     */
    fun init(sharedContext: EglBase.Context, rendererEvents: RendererFrameEvents)

    /**
     * Release all resources
     */
    fun release()

    /**
     * Set how the video will fill the allowed layout area.
     *
     * @param scalingType RendererCommon.ScalingType
     */
    fun setScalingType(scalingType: RendererCommon.ScalingType)

    /**
     * Clear the rendered image
     */
    fun clearImage()

    /**
     * Limit render framerate.
     *
     * @param fps Limit render framerate to this value, or use Float.POSITIVE_INFINITY to disable fps reduction.
     * If fps == 0 the video view will not receive any frames.
     */
    fun setFpsReduction(fps: Float)

    /**
     * Register a callback to be invoked when a new video frame has been received. This version uses
     * the drawer of the ViewRenderer.
     *
     * @param frameListener Callback
     */
    fun addFrameListener(frameListener: EglRenderer.FrameListener) {
        // A scale of 1.0f asks for frames at full rendered size, drawn with the renderer's own
        // drawer. Implementations only need the two-argument overload; this default always
        // delegates to it.
        addFrameListener(frameListener, 1.0f)
    }

    /**
     * Register a callback to be invoked when a new video frame has been received.
     *
     * @param frameListener Callback
     * @param scale         Scale factor;
     */
    fun addFrameListener(frameListener: EglRenderer.FrameListener, scale: Float)

    /**
     * Remove callback.
     *
     * @param frameListener Callback
     */
    fun removeFrameListener(frameListener: EglRenderer.FrameListener)

    /**
     * Disable fps reduction
     */
    fun disableFpsReduction()

    /**
     * Pause video until further user action.
     */
    fun pauseVideo()

    /**
     * Sets if the video stream rendered on this view should be mirrored.
     */
    fun setMirror(mirror: Boolean)

    /**
     * Enable or disable the hardware video scaler.
     */
    fun setEnableHardwareScaler(enabled: Boolean)
}
