/*
 * Shows a video stream in a StreamView by inflating a layout that holds a TextureViewRenderer,
 * then shaping it from XML attributes: a full round shape, or else a positive corner radius, plus
 * optional mirroring. onDraw applies the RoundedView clip before the superclass draws.
 */
package com.privator.core_av.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.privator.android_common.RoundedView
import com.privator.core_av.R
import com.privator.core_av.view.renderer.TextureViewRenderer

/**
 * VideoStreamView
 *
 * Represents the view that shows a VideoRenderer stream
 */
class VideoStreamView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : StreamView(context, attrs, defStyleAttr), RoundedView {

    override fun inflateLayoutRes(): Int = R.layout.privator_core_av_video_stream_view

    /**
     * The !! throws if the inflated layout has no view with this id.
     */
    override fun viewRenderer(): TextureViewRenderer = findViewById(R.id.video)!!

    override fun handleAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        attrs?.let {
            val styledAttributes = context.theme.obtainStyledAttributes(attrs, R.styleable.PrivatorCoreAvVideoStreamViewStyle, defStyleAttr, 0)
            try {
                // Round wins: the corner radius is read only when the round attribute is false.
                if (styledAttributes.getBoolean(R.styleable.PrivatorCoreAvVideoStreamViewStyle_privator_core_av_round, false))
                    round(true)
                else {
                    // takeIf drops 0 and negative sizes, so the default of 0 leaves the corner
                    // radius unchanged.
                    val cornerRadius = styledAttributes.getDimensionPixelSize(R.styleable.PrivatorCoreAvVideoStreamViewStyle_privator_core_av_corner_radius, 0).takeIf { it > 0 }
                    cornerRadius?.let { setCornerRadius(cornerRadius.toFloat()) }
                }
                if (styledAttributes.getBoolean(R.styleable.PrivatorCoreAvVideoStreamViewStyle_privator_core_av_mirror, false))
                    setMirror(true)
            } finally {
                // Recycling in finally releases the typed array even if a read throws.
                styledAttributes.recycle()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        // The clip is set first so that everything the superclass draws stays inside the rounded
        // shape.
        setRoundClip(this, canvas)
        super.onDraw(canvas)
    }
}
