package com.privator.core_av.view

import android.graphics.Bitmap

/**
 * Observer of a [StreamView]'s rendering status, called on the main thread
 */
interface OnViewStatusObserver {

    /** The rendered frame changed its size or rotation */
    fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int)

    /** The rendering was paused */
    fun onRenderingPaused()

    /** The rendering started */
    fun onRenderingStarted()

    /** The rendering stopped */
    fun onRenderingStopped()

    /** The first frame was rendered */
    fun onFirstFrameRendered()

    /** A frame asked by captureFrame, null when there was nothing to capture */
    fun onFrameCaptured(bitmap: Bitmap?)
}
