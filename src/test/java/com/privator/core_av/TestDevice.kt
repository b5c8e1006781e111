package com.privator.core_av

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.time.Duration

/**
 * Runs the main looper, 20 ms at a time, until [condition] holds or [timeoutMs] has passed;
 * returns the condition then.
 */
fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        // Idling runs what is posted to the main looper; the real sleep gives background threads
        // time to progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return true
        Thread.sleep(20)
    }
    // One last check after the deadline, so a condition met during the final sleep still counts.
    return condition()
}

/** Lists a camera on the device, as Camera2 reports it, with the given output sizes */
fun addCamera(id: String = "0", facing: Int = CameraCharacteristics.LENS_FACING_FRONT, vararg sizes: Size = arrayOf(Size(640, 480))) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    // Every size is listed under ImageFormat.PRIVATE only.
    val map = StreamConfigurationMapBuilder.newBuilder().apply { sizes.forEach { addOutputSize(ImageFormat.PRIVATE, it) } }.build()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
    shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
    val app = RuntimeEnvironment.getApplication()
    // Registered on the shadow CameraManager, so Camera2 lists it under id.
    shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera(id, characteristics)
}
