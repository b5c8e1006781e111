package com.privator.core_av.capturer.video.provider.camera

/**
 * Told, on the main thread, whether a change of the camera feeding the video succeeded
 */
fun interface CameraFeederChangeListener {
    /**
     * feeder is the camera the change concerns; success tells whether it now feeds the video.
     */
    fun onFeederChanged(feeder: CameraVideoFeeder, success: Boolean)
}
