package com.privator.core_av.capturer.video

/**
 * Observer of the state of a [VideoController]
 */
interface VideoControllerObserver {
    /** Called on the main thread with the controller's state at that time */
    fun onStateChanged(state: VideoController.State)
}
