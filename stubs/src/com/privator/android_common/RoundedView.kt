// Replacement written for this project for RoundedView of com.privator.android_common (the maker's shared library, not to be had).
package com.privator.android_common

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import java.util.WeakHashMap

/**
 * A view that can be drawn as a circle or with rounded corners: it calls [setRoundClip] before it
 * draws.
 */
interface RoundedView {

    /**
     * Draws the view as a circle (true) or with its corner radius again (false).
     */
    fun round(round: Boolean) {
        shapes.getOrPut(this) { Shape() }.round = round
        // A ViewGroup skips its own drawing (and so the clip) unless told it draws.
        (this as? View)?.run { setWillNotDraw(false); invalidate() }
    }

    /**
     * Rounds the corners by [radius] pixels; 0 draws square corners.
     */
    fun setCornerRadius(radius: Float) {
        shapes.getOrPut(this) { Shape() }.radius = radius
        // A ViewGroup skips its own drawing (and so the clip) unless told it draws.
        (this as? View)?.run { setWillNotDraw(false); invalidate() }
    }

    /**
     * Clips [canvas] to the shape set for this view, sized as [view]: the circle centred in it, or
     * its bounds with rounded corners. A view neither round nor with a corner radius is not clipped.
     */
    fun setRoundClip(view: View, canvas: Canvas?) {
        val shape = shapes[this] ?: return
        val width = view.width.toFloat()
        val height = view.height.toFloat()
        val path = Path()
        when {
            shape.round -> path.addCircle(width / 2, height / 2, minOf(width, height) / 2, Path.Direction.CW)
            shape.radius > 0f -> path.addRoundRect(RectF(0f, 0f, width, height), shape.radius, shape.radius, Path.Direction.CW)
            else -> return
        }
        canvas?.clipPath(path)
    }
}

/** The shape of one rounded view. */
private class Shape(var round: Boolean = false, var radius: Float = 0f)

/** The shapes of the rounded views, kept only as long as their views. */
private val shapes = WeakHashMap<RoundedView, Shape>()
