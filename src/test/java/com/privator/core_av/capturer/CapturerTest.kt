/*
 * Tests Capturer objects built by CapturerFactory for camera, screen and application video with
 * default audio, hosted by a Robolectric TestActivity. The observer appends each callback's name
 * to events, and awaitEvents pumps the main looper until that list equals the expected sequence,
 * so order matters. checkLifecycle drives start, pause, resume and destroy on one capturer,
 * checking the stream's tracks and mute flags and counting frames that reach a sink on the video
 * track. Cameras come from addCamera, and screen consent is answered through the shadow activity's
 * started-for-result intent.
 */
package com.privator.core_av.capturer

import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import app.capturer.impl.CapturerProxy
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.TestActivity
import com.privator.core_av.addCamera
import com.privator.core_av.waitFor
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider
import com.privator.core_av.capturer.video.provider.camera.CameraVideoFeeder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.webrtc.VideoSink
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class CapturerTest {

    private lateinit var controller: ActivityController<TestActivity>
    private val activity get() = controller.get()
    /**
     * Thread-safe because capturer callbacks may arrive on other threads while waitFor reads the
     * list.
     */
    private val events = CopyOnWriteArrayList<String>()

    private val observer = object : CapturerObserver<VideoController<*, *>, AudioController> {
        override fun onCapturerStarted(capturer: Capturer<VideoController<*, *>, AudioController>, stream: Stream) { events += "started" }
        override fun onCapturerError(capturer: Capturer<VideoController<*, *>, AudioController>, error: CapturerException) { events += "error" }
        override fun onCapturerResumed(capturer: Capturer<VideoController<*, *>, AudioController>) { events += "resumed" }
        override fun onCapturerPaused(capturer: Capturer<VideoController<*, *>, AudioController>) { events += "paused" }
        override fun onCapturerDestroyed(capturer: Capturer<VideoController<*, *>, AudioController>) { events += "destroyed" }
    }

    @Before
    fun setUp() {
        // Makes sure a core singleton exists before capturers are built.
        PrivatorCoreAV.initWithDefaults(RuntimeEnvironment.getApplication())
        // setup takes the activity through create, start and resume, so it can host capturers and
        // start consent activities.
        controller = Robolectric.buildActivity(TestActivity::class.java).setup()
    }

    /**
     * Compares the whole list, so an extra or reordered event fails once the default wait runs
     * out.
     */
    private fun awaitEvents(vararg expected: String) =
        assertTrue("events $events", waitFor { events == expected.toList() })

    /**
     * The lambda picks the video source, camera(), screen() or application(), inside the factory's
     * scope. Audio is always the default, and the observer is always this test's.
     */
    private fun create(video: CapturerFactory.() -> (CapturerFactory.Video.() -> Unit)) =
        CapturerFactory(activity) { this.video = video(); audio = default(); observer = this@CapturerTest.observer }.create()

    /** A sink on the stream's video track that counts frames and keeps the last frame's width */
    private class Sink : VideoSink {
        // Atomic and volatile because onFrame may be called off the test thread.
        val frames = AtomicInteger()
        @Volatile var width = 0
        // rotatedWidth is the width after the frame's rotation is applied.
        override fun onFrame(frame: org.webrtc.VideoFrame) { width = frame.rotatedWidth; frames.incrementAndGet() }
    }

    /** Started with a stream holding its tracks, frames, pause mutes, resume unmutes, destroy */
    private fun checkLifecycle(capturer: Capturer<*, *>, afterStart: () -> Unit = {}): Sink {
        capturer.start()
        // Runs before waiting for started, since a screen capturer needs its consent answered
        // first.
        afterStart()
        awaitEvents("started")
        val mediaStream = capturer.stream.mediaStream!!
        assertEquals(1, mediaStream.videoTracks.size)
        assertEquals(1, mediaStream.audioTracks.size)
        val sink = Sink().also { mediaStream.videoTracks[0].addSink(it) }
        // More than two frames shows that frames keep coming, not just a single stray one.
        assertTrue("frames reach the track's sinks", waitFor { sink.frames.get() > 2 })

        capturer.pause()
        awaitEvents("started", "paused")
        assertTrue(capturer.stream.isVideoMuted && capturer.stream.isAudioMuted)
        // The first wait lets frames already in flight land before the count is reset; the second
        // wait must then see none.
        waitFor(150) { false }
        sink.frames.set(0)
        waitFor(200) { false }
        assertEquals("no frames while paused", 0, sink.frames.get())

        capturer.resume()
        // resume clears both mute flags at once, before any callback is awaited.
        assertFalse(capturer.stream.isVideoMuted || capturer.stream.isAudioMuted)
        assertTrue("frames again after resume", waitFor { sink.frames.get() > 2 })
        awaitEvents("started", "paused", "resumed")

        capturer.destroy()
        awaitEvents("started", "paused", "resumed", "destroyed")
        assertEquals(CapturerState.DESTROYED, capturer.state)
        // The MediaStream object kept from before still exists, but destroy removed its tracks.
        assertTrue("the disposed tracks leave the stream", mediaStream.videoTracks.isEmpty() && mediaStream.audioTracks.isEmpty())
        return sink
    }

    /** The consent dialog the screen provider started, answered by the user */
    private fun answerConsent(resultCode: Int) {
        // Waits for the activity started for result, takes it, and feeds back resultCode with an
        // empty Intent.
        assertTrue(waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, resultCode, Intent())
    }

    @Test
    fun cameraCapture() {
        addCamera()
        val capturer = create { camera() }
        assertFalse(capturer.video.isScreen() || capturer.video.isApplication())
        // addCamera defaults to one 640x480 size, so the frames are 640 wide.
        assertEquals(640, checkLifecycle(capturer).width)
    }

    @Test
    fun cameraFeeders() {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, Size(1280, 720), Size(640, 480))
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, Size(320, 240))
        val capturer = create { camera() }
        val provider = capturer.video!!.frameProvider as CameraFrameProvider
        // Before start no formats are known, so asking for a quality must throw CapturerException;
        // success fails the test.
        runCatching { provider.getNearestCaptureQualitySupported(FrameQuality()) }
            .onSuccess { throw AssertionError("no formats before start") }
            .onFailure { assertTrue(it is CapturerException) }
        capturer.start()

        // Feeders are split by each camera's lens facing: camera 0 is front and camera 1 is back.
        assertEquals(listOf("0"), provider.frontCameraFeeders.map { it.device })
        assertEquals(listOf("1"), provider.backCameraFeeders.map { it.device })
        // The current feeder is the front camera, with its sizes in the order given and each at 30
        // fps.
        assertEquals(listOf(FrameQuality(1280, 720, 30), FrameQuality(640, 480, 30)), provider.currentCameraFeeder.supportedFormats)
        // 1280x720 at 60 gives 1280x720 at 30, with fps capped at what is listed. 800x600 at 15
        // gives the nearer 640x480 and keeps the asked 15. 100x100 gives the smallest size, at 30.
        assertEquals(FrameQuality(1280, 720, 30), provider.getNearestCaptureQualitySupported(FrameQuality(1280, 720, 60)))
        assertEquals(FrameQuality(640, 480, 15), provider.getNearestCaptureQualitySupported(FrameQuality(800, 600, 15)))
        assertEquals(FrameQuality(640, 480, 30), provider.getNearestCaptureQualitySupported(FrameQuality(100, 100, 30)))

        val changes = CopyOnWriteArrayList<Pair<CameraVideoFeeder, Boolean>>()
        // Switching goes from front to the only back camera; the callback reports the new feeder
        // and success.
        provider.switchVideoFeeder { feeder, success -> changes += feeder to success }
        assertTrue(waitFor { changes.isNotEmpty() })
        assertEquals(listOf(provider.backCameraFeeders[0] to true), changes)
        assertEquals(provider.backCameraFeeders[0], provider.currentCameraFeeder)
        capturer.destroy()
    }

    @Test
    fun screenCaptureWithConsent() {
        val capturer = create { screen() }
        assertTrue(capturer.video.isScreen())
        // Consent is answered right after start and before started is awaited.
        checkLifecycle(capturer) { answerConsent(Activity.RESULT_OK) }
    }

    @Test
    fun screenCaptureRefused() {
        val capturer = create { screen() }
        capturer.start()
        // After refused consent, started is still reported first, then destroyed and error in that
        // order, and the capturer ends destroyed.
        answerConsent(Activity.RESULT_CANCELED)
        awaitEvents("started", "destroyed", "error")
        assertEquals(CapturerState.DESTROYED, capturer.state)
    }

    @Test
    fun applicationCapture() {
        val capturer = create { application() }
        assertTrue(capturer.video.isApplication())
        // Application frames come at the provider's own quality, so the width the sink sees
        // matches it.
        val quality = capturer.video!!.frameProvider.frameQuality
        assertEquals("frames of the window at the provider's quality", quality.width, checkLifecycle(capturer).width)
    }

    @Test
    fun proxyStateFollowsTheCapturer() {
        // Its state moves to RUNNING on start and to PAUSED on pause.
        val proxy = CapturerProxy(Capturer::class, activity, Stream(false), null, null)
        proxy.start()
        assertEquals(CapturerState.RUNNING, proxy.state)
        proxy.pause()
        assertEquals(CapturerState.PAUSED, proxy.state)
    }

    @Test
    fun destroyingTheActivityDestroysTheCapturer() {
        val capturer = create { application() }
        capturer.start()
        awaitEvents("started")
        // Taking the activity through pause, stop and destroy destroys the capturer it hosts and
        // drops the stream's MediaStream.
        controller.pause().stop().destroy()
        awaitEvents("started", "destroyed")
        assertEquals(CapturerState.DESTROYED, capturer.state)
        assertEquals(null, capturer.stream.mediaStream)
    }
}
