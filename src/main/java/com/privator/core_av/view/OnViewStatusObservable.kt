package com.privator.core_av.view

import android.graphics.Bitmap
import app.webrtc.util.executeOnMain
import core.observers.ObserverRegistry

/**
 * An implementation of the observer registry that allows multiple observers on the view status events
 *
 * @suppress
 */
internal class OnViewStatusObservable : ObserverRegistry<OnViewStatusObserver>(), OnViewStatusObserver {

    /**@suppress*/
    override fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int) {
        // Every callback is posted to the main thread, so observers
        // never run on the caller's thread.
        executeOnMain(coreAV.executor) { observers.forEach { it.onViewSizeChanged(width, height, rotationDegree) } }
    }

    /**@suppress*/
    override fun onRenderingPaused() {
        executeOnMain(coreAV.executor) { observers.forEach { it.onRenderingPaused() } }
    }

    /**@suppress*/
    override fun onRenderingStarted() {
        executeOnMain(coreAV.executor) { observers.forEach { it.onRenderingStarted() } }
    }

    /**@suppress*/
    override fun onRenderingStopped() {
        executeOnMain(coreAV.executor) { observers.forEach { it.onRenderingStopped() } }
    }

    /**@suppress*/
    override fun onFirstFrameRendered() {
        executeOnMain(coreAV.executor) { observers.forEach { it.onFirstFrameRendered() } }
    }
    /**
     * Called when a video frame is captured.
     *
     * @param bitmap captured frame of the video
     */
    override fun onFrameCaptured(bitmap: Bitmap?) {
        // A null bitmap is passed on to observers unchanged.
        executeOnMain(coreAV.executor) { observers.forEach { it.onFrameCaptured(bitmap) } }
    }
}
