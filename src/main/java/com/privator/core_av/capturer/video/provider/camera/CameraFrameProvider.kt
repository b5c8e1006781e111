package com.privator.core_av.capturer.video.provider.camera

import androidx.appcompat.app.AppCompatActivity
import camera.capture.feeder.AndroidCameraFrameProvider
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality

/**
 * Camera video frame provider. The feeders are listed once the provider is initialized.
 */
interface CameraFrameProvider : FrameProvider {

    /** The front cameras of the device */
    val frontCameraFeeders: List<CameraVideoFeeder>

    /** The back cameras of the device */
    val backCameraFeeders: List<CameraVideoFeeder>

    /** The camera feeding the video */
    val currentCameraFeeder: CameraVideoFeeder

    /** The format of the current camera nearest to the desired quality */
    fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality

    /** Feeds the video from the given camera */
    fun setVideoFeeder(feederCamera: CameraVideoFeeder, cameraFeederChangeListener: CameraFeederChangeListener? = null): CameraFrameProvider

    /** Feeds the video from the first camera of the other facing */
    fun switchVideoFeeder(cameraFeederChangeListener: CameraFeederChangeListener? = null): CameraFrameProvider

    companion object {
        /**
         * Internal, so only this module builds providers, written as
         * CameraFrameProvider[activity]. Each call makes a new AndroidCameraFrameProvider for that
         * activity. Keep the one returned rather than calling again.
         */
        internal operator fun get(context: AppCompatActivity): CameraFrameProvider = AndroidCameraFrameProvider(context)
    }
}
