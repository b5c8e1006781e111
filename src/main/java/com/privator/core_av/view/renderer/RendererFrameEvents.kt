package com.privator.core_av.view.renderer

import org.webrtc.RendererCommon

/**
 * Events of a [ViewRenderer]: the first frame rendered with its size, and each change of size.
 * A WebRTC renderer reports the first frame without its size, and the size just after it through
 * [onFrameResolutionChanged].
 */
interface RendererFrameEvents : RendererCommon.RendererEvents {

    /** The first frame was rendered, with its size and rotation */
    fun onFirstFrameRendered(width: Int, height: Int, rotation: Int)

    /**
     * WebRTC's size-less call maps to 0, 0, 0; the real size follows through
     * onFrameResolutionChanged.
     */
    override fun onFirstFrameRendered() = onFirstFrameRendered(0, 0, 0)
}
