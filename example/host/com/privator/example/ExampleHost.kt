/*
 * Runs the example end to end under Robolectric. It grants camera and microphone permissions,
 * registers one front camera with a 640x480 output and starts LicodeServerStub. It then opens
 * CallActivity, waits for its publisher to reach PUBLISHED, and opens WatchActivity, waiting until
 * its view has a frame size. Both activities are closed, and the run waits for every Room to be
 * DISPOSED. The server is stopped in finally even when a wait times out. waitFor drives the main
 * looper and echoes new "PrivatorExample" log entries.
 */
package com.privator.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import stubs.licode.LicodeServerStub

/**
 * Robolectric as the example's host: the device (a camera, granted permissions), the signaling
 * server stand-in on 127.0.0.1, and the two activities started and closed as a user would.
 * It prints what the example app logs.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    /**
     * Number of "PrivatorExample" log entries already echoed; waitFor skips that many, so each
     * entry is printed once across all waits.
     */
    private var printed = 0

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, Size(640, 480)).build())
        // Registered as camera "0", the only camera the camera service reports in this run.
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", camera)

        val server = LicodeServerStub().apply { start() }
        try {
            // socket.io-client keeps one connection per address, so each participant names it its own way
            val caller = Robolectric.buildActivity(CallActivity::class.java, intent(server.token("localhost"))).setup()
            // The watcher is opened only once the caller's stream is published, so there is a
            // stream in the room when it joins.
            waitFor("the caller to publish") { caller.get().publisher?.state == PublisherState.PUBLISHED }
            val watcher = Robolectric.buildActivity(WatchActivity::class.java, intent(server.token("127.0.0.1"))).setup()
            // A non-zero frameWidth means a frame of the caller's stream has sized the watcher's
            // view.
            waitFor("the watcher to render the caller") { watcher.get().view.frameWidth > 0 }
            println("watcher renders ${watcher.get().view.frameWidth}x${watcher.get().view.frameHeight}")
            watcher.pause().stop().destroy()
            caller.pause().stop().destroy()
            // all() is also true when Room.rooms is empty.
            waitFor("both to leave") { Room.rooms.all { it.roomState == RoomState.DISPOSED } }
        } finally {
            server.stop()
        }
    }

    private fun intent(token: String) = Intent().putExtra(CallActivity.EXTRA_TOKEN, token)

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The 30 s limit applies to each wait, not to the whole run.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            // Runs the tasks queued on the main looper; without this, work the SDK posts to the
            // main thread never runs and the condition never turns true.
            shadowOf(Looper.getMainLooper()).idle()
            ShadowLog.getLogsForTag("PrivatorExample").drop(printed).forEach { println(it.msg); printed++ }
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // The short pause lets background threads move on between polls.
            Thread.sleep(20)
        }
    }
}
