package com.privator.core_av.capturer.video.provider.camera

import com.privator.core_av.capturer.video.provider.FrameQuality

/**
 * A camera of the device that can feed the video, with the formats it captures in
 */
sealed class CameraVideoFeeder {

    /** The camera's device name */
    abstract val device: String

    /** The formats the camera captures in */
    abstract val supportedFormats: List<FrameQuality>

    /**
     * Data classes, so two feeders with the same device name and formats compare equal. A front
     * and a back feeder never do, being different classes.
     */
    data class FRONT_CAMERA(override val device: String, override val supportedFormats: List<FrameQuality>) : CameraVideoFeeder()

    data class BACK_CAMERA(override val device: String, override val supportedFormats: List<FrameQuality>) : CameraVideoFeeder()
}
