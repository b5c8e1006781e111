/*
 * A concrete stream view that supplies its layout and the surface renderer found in it, and turns
 * optional XML attributes into mirroring and surface z-order settings. Both z-order methods also
 * switch the renderer's surface to a transparent pixel format.
 */
package com.privator.core_av.view

import android.content.Context
import android.graphics.PixelFormat
import android.util.AttributeSet
import com.privator.core_av.R
import com.privator.core_av.view.renderer.SurfaceViewRenderer

/**
 * Privator view
 *
 * Main view for displaying streams
 *
 * @constructor Create [PrivatorView]
 * @param context Context
 * @param attrs AttributeSet?
 * @param defStyleAttr Int
 */
public class PrivatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : StreamView(context, attrs, defStyleAttr) {

    /** @suppress */
    override fun viewRenderer(): SurfaceViewRenderer = findViewById(R.id.video)!!

    /** @suppress */
    override fun inflateLayoutRes(): Int = R.layout.privator_core_av_view

    /**
     * @suppress
     */
    override fun handleAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // Without XML attributes nothing is read and no setter runs.
        if (attrs == null) return
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.PrivatorCoreAvViewStyle, defStyleAttr, 0)
        try {
            // Each flag defaults to false and only a true value triggers a call, so false in XML
            // never calls the setter.
            if (a.getBoolean(R.styleable.PrivatorCoreAvViewStyle_privator_core_av_mirror, false)) setMirror(true)
            if (a.getBoolean(R.styleable.PrivatorCoreAvViewStyle_privator_core_av_bringToFront, false)) bringToFront(true)
            if (a.getBoolean(R.styleable.PrivatorCoreAvViewStyle_privator_core_av_putAboveEverything, false)) putAboveEverything(true)
        } finally {
            // Recycling in finally returns the TypedArray even if a setter throws.
            a.recycle()
        }
    }

    /** Keeps view rendering over others */
    public fun bringToFront(bringToFront: Boolean) {
        val view = viewRenderer()
        view.setZOrderMediaOverlay(bringToFront)
        // The format becomes transparent whichever flag value is passed.
        view.holder.setFormat(PixelFormat.TRANSPARENT)
    }

    /** Keeps view rendering on top of everything */
    public fun putAboveEverything(putAboveEverything: Boolean) {
        val view = viewRenderer()
        // On-top order draws this surface above the window's own views as well.
        view.setZOrderOnTop(putAboveEverything)
        view.holder.setFormat(PixelFormat.TRANSPARENT)
    }
}
