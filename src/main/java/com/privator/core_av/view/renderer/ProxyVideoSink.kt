package com.privator.core_av.view.renderer

import android.graphics.Matrix
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import java.lang.ref.WeakReference

/**
 * Proxy VideoSink
 */
internal class ProxyVideoSink : VideoSink {

    /**
     * Held weakly so this proxy does not keep a released sink alive.
     */
    private var target: WeakReference<VideoSink>? = null
    private var disableRender: Boolean = false
    private var isRenderingBlack: Boolean = false

    // Builds an empty texture frame with the same geometry and timestamp as the source frame
    private fun VideoFrame.toBlack(): VideoFrame {
        // Swapped for 90 and 270 so the frame's rotated size matches the source: 1280x720 at 90
        // gives rotated 720x1280, so the buffer is 1280x720.
        val width = if (rotation == 90 || rotation == 270) rotatedHeight else rotatedWidth
        val height = if (rotation == 90 || rotation == 270) rotatedWidth else rotatedHeight
        val bufferRGB = TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.RGB, 0, Matrix(), null, null, null)
        return VideoFrame(bufferRGB, rotation, timestampNs)
    }

    @Synchronized
    override fun onFrame(frame: VideoFrame) {
        if (target == null) return

        if (disableRender) {
            // Only one black frame is sent per disabled period; later frames are dropped.
            if (isRenderingBlack) return
            target?.get()?.onFrame(frame.toBlack())
            isRenderingBlack = true
        } else target?.get()?.onFrame(frame)
    }

    /**
     * Set the target video sink
     *
     * @param target VideoSink
     */
    fun setTarget(target: VideoSink?) = synchronized(this) { this.target = target?.let { WeakReference(it) } }

    /**
     * Disable the rendering of the current target video sink
     *
     * @param disable true if you want to disable the rendering
     */
    @Synchronized
    fun disableRendering(disable: Boolean) {
        this.disableRender = disable
        if (disable) return
        // Cleared on re-enable so the next disable sends a fresh black frame.
        isRenderingBlack = false
    }
}
