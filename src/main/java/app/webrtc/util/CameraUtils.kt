package app.webrtc.util

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Build
import com.privator.core_av.capturer.video.provider.FrameQuality
import org.webrtc.Camera1Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerator

/**
 * A maximum frame rate of 1000 or more is read as fps times 1000 and divided down. For example,
 * 30000 becomes 30, and 30 stays 30.
 */
internal fun CameraEnumerationAndroid.CaptureFormat.toFrameQuality() =
   FrameQuality(width, height, framerate.max / if (framerate.max >= 1000) 1000 else 1)

/**
 * List camera devices supported by this app.
 *
 * All reported cameras of the device are verified using the camera capabilities.
 * The method falls back to [CameraEnumerator.getDeviceNames] in the case when capabilities verification is not possible.
 */
internal fun CameraEnumerator.supportedDeviceNames(context: Context): Array<String> {
   // Any exception while checking capabilities, such as a camera id the camera service does not
   // know, falls back to the unfiltered device names.
   return runCatching {
      // An exception from any single check discards the whole filter, not just that device, and
      // every reported name is returned.
      this.deviceNames
         .let {
            // Camera1 names are descriptions rather than camera ids, so each is mapped to its
            // index first. A name with no match is checked as "-1".
            when (this) {
               // For Camera1 (but not Camera2)
               is Camera1Enumerator -> it
                  .filter { deviceName -> isCameraSupported(context, findCameraIndex(deviceName).toString()) }
               // Check capabilities for all other camera enumerators
               else -> it.filter { deviceName -> isCameraSupported(context, deviceName) }
            }
         }
         // Return filtered camera device names
         .toTypedArray()
   }.getOrNull() ?: this.deviceNames // Fall back to all camera device names
}

/**
 * Find index of the given device
 *
 * @param deviceName name of the targeted device
 * @return device index or -1 if the camera id was not found
 */
private fun findCameraIndex(deviceName: String) = Camera.getNumberOfCameras().let { (0 until it) }
   .firstOrNull { deviceName == it.describeCamera() } ?: -1

/**
 * Describe camera by the index
 *
 * @param index camera index in the system camera collection
 * @return description of camera
 */
private fun Int.describeCamera(): String? {
   val cameraInfo = getCameraInfo() ?: return null

   // Any facing other than front is described as back.
   val facing = if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) "front" else "back"
   // This must match the description format used for Camera1 device names, or findCameraIndex
   // returns -1.
   return "Camera $this, Facing $facing, Orientation ${cameraInfo.orientation}"
}

/**
 * Get camera from system collection by the index
 *
 * @return Camera info from the system collection
 */
private fun Int.getCameraInfo(): Camera.CameraInfo? =
   Camera.CameraInfo().apply { Camera.getCameraInfo(this@getCameraInfo, this@apply) }

/**
 *
 * Checks if given camera can operate properly:
 * - Camera service supports PRIVATE output format
 * - Camera is not with a mono or NIR color filter
 *
 * @param context Context
 * @param cameraId Camera id
 * @return True, if the camera can operate properly
 */
private fun isCameraSupported(context: Context, cameraId: String): Boolean {
   // Before API 23 (M) the capabilities are not checked and every camera is accepted.
   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
   return with(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager) {
      // This throws for an id the camera service does not know. The exception reaches runCatching
      // in supportedDeviceNames.
      val cameraCharacteristics = getCameraCharacteristics(cameraId)
      // Check that the camera service supports PRIVATE output format.
      val isOutputSupportedFor = cameraCharacteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]?.isOutputSupportedFor(ImageFormat.PRIVATE) == true
      // Check that the camera is not with a mono color filter.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return isOutputSupportedFor
      // From Q on, a mono or NIR sensor is rejected. A missing key reads as null and counts as a
      // color camera.
      val colorFilterArrangement = cameraCharacteristics[CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT]
      isOutputSupportedFor && !(colorFilterArrangement == CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO || colorFilterArrangement == CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR)
   }
}
