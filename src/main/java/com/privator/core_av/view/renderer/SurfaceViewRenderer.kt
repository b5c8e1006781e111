/*
 * Lets the WebRTC SurfaceViewRenderer serve as a ViewRenderer by routing init to the WebRTC class.
 */
package com.privator.core_av.view.renderer

import android.content.Context
import android.util.AttributeSet
import org.webrtc.EglBase

/**
 * Video renderer based on Surface View rendering
 */
class SurfaceViewRenderer @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null) : org.webrtc.SurfaceViewRenderer(context, attrs), ViewRenderer {
    override fun init(sharedContext: EglBase.Context, rendererEvents: RendererFrameEvents) {
        // Calls the WebRTC class's own init explicitly and passes rendererEvents through
        // unchanged.
        super<org.webrtc.SurfaceViewRenderer>.init(sharedContext, rendererEvents)
    }
}
