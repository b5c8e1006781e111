/*
 * Drives the SDK's video views (PrivatorView on a SurfaceViewRenderer, VideoStreamView on a
 * TextureViewRenderer) with a started camera stream under Robolectric and checks the status events
 * they report. Each test builds a view from XML attributes and registers an Events observer. It
 * then plays, pauses, resumes, stops, detaches or captures, and waits on the looper until the
 * expected event names appear. setUp initialises the SDK, adds a camera and starts a capturer
 * whose stream the playing tests use; tearDown destroys that capturer. Private renderer state such
 * as mirroring is read by reflection.
 */
package com.privator.core_av.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.util.Size
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.R
import com.privator.core_av.Stream
import com.privator.core_av.TestActivity
import com.privator.core_av.addCamera
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerFactory
import com.privator.core_av.view.renderer.SurfaceViewRenderer
import com.privator.core_av.view.renderer.TextureViewRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.webrtc.EglRenderer

@RunWith(RobolectricTestRunner::class)
class StreamViewTest {

    private lateinit var activity: TestActivity
    private lateinit var capturer: Capturer<*, *>
    private lateinit var stream: Stream

    /** Records the view's events in order, with the last size and the captured frames. */
    private class Events : OnViewStatusObserver {
        /**
         * Event names in arrival order, so tests can check the first or the last event and count
         * repeats such as "first".
         */
        val names = mutableListOf<String>()
        val captured = mutableListOf<Bitmap?>()
        var size = Size(0, 0)
        override fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int) { names += "size"; size = Size(width, height) }
        override fun onRenderingPaused() { names += "paused" }
        override fun onRenderingStarted() { names += "started" }
        override fun onRenderingStopped() { names += "stopped" }
        override fun onFirstFrameRendered() { names += "first" }
        /**
         * null captures are kept as well, which is how a refused capture shows up.
         */
        override fun onFrameCaptured(bitmap: Bitmap?) { names += "captured"; captured += bitmap }
        fun count(name: String) = names.count { it == name }
    }

    @Before
    fun setUp() {
        PrivatorCoreAV.initWithDefaults(RuntimeEnvironment.getApplication())
        addCamera()
        activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        capturer = CapturerFactory(activity) { video = camera(); audio = default() }.create().also { it.start() }
        stream = capturer.stream
    }

    @After
    fun tearDown() = capturer.destroy()

    /**
     * Fails the test after 5 s; it shadows the shared waitFor of the same name.
     */
    private fun waitFor(condition: () -> Boolean) = assertTrue("timed out", com.privator.core_av.waitFor(5000, condition))

    private fun attrs(vararg pairs: Pair<Int, String>): AttributeSet =
        Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

    /**
     * Returns the bitmap from the next onFrameCaptured, which may be null. It waits for the list
     * to grow, so an earlier capture is never returned.
     */
    private fun capture(view: StreamView, events: Events): Bitmap? {
        val before = events.captured.size
        view.captureFrame()
        waitFor { events.captured.size > before }
        return events.captured.last()
    }

    /**
     * owner is the class that declares eglRenderer, which differs between the two renderers;
     * mirror is then read from the EglRenderer itself.
     */
    private fun mirrored(renderer: View, owner: Class<*>): Boolean {
        val egl = owner.getDeclaredField("eglRenderer").apply { isAccessible = true }.get(renderer)
        return EglRenderer::class.java.getDeclaredField("mirror").apply { isAccessible = true }.getBoolean(egl)
    }

    @Test
    fun privatorViewFromXmlPlaysPausesResumesAndStops() {
        val view = PrivatorView(activity, attrs(R.attr.privator_core_av_mirror to "true", R.attr.privator_core_av_bringToFront to "true"))
        activity.setContentView(view)
        val renderer = view.findViewById<SurfaceViewRenderer>(R.id.video)!!
        assertTrue(mirrored(renderer, org.webrtc.SurfaceViewRenderer::class.java))
        // With these attributes, the renderer's surface holder has TRANSPARENT requested.
        assertEquals(PixelFormat.TRANSPARENT, shadowOf(renderer).fakeSurfaceHolder.requestedFormat)
        val events = Events().also(view::addViewStatusObserver)

        view.play(stream)
        waitFor { "first" in events.names && "size" in events.names }
        // "started" comes before the first frame and the size.
        assertEquals("started", events.names.first())
        val bitmap = capture(view, events)!!
        assertTrue(events.size.width > 0)
        // The captured bitmap has exactly the size the view last reported.
        assertEquals(events.size, Size(bitmap.width, bitmap.height))

        view.pause()
        waitFor { events.names.last() == "paused" }
        // While paused, a capture yields null.
        assertNull(capture(view, events))

        view.resume()
        // Resuming renders a new first frame, so "first" is counted twice.
        waitFor { events.count("first") == 2 }
        assertTrue(capture(view, events) != null)

        view.stop()
        waitFor { events.names.last() == "stopped" }
    }

    @Test
    fun videoStreamViewFromXmlPlaysAndCapturesFrames() {
        val view = VideoStreamView(activity, attrs(R.attr.privator_core_av_mirror to "true", R.attr.privator_core_av_round to "true"))
        activity.setContentView(view)
        val renderer = view.findViewById<TextureViewRenderer>(R.id.video)!!
        assertTrue(mirrored(renderer, TextureViewRenderer::class.java))
        val events = Events().also(view::addViewStatusObserver)
        // The texture is handed to the renderer by hand, since nothing else makes one available in
        // this test.
        val texture = SurfaceTexture(0)
        renderer.onSurfaceTextureAvailable(texture, 320, 240)

        view.play(stream)
        waitFor { "size" in events.names }
        assertEquals("started", events.names.first())
        renderer.onSurfaceTextureUpdated(texture) // the platform calls it once the frame is on the texture
        waitFor { "first" in events.names }
        val bitmap = capture(view, events)!!
        assertEquals(events.size, Size(bitmap.width, bitmap.height))

        view.pause()
        waitFor { events.names.last() == "paused" }
        view.resume()
        renderer.onSurfaceTextureUpdated(texture)
        waitFor { events.count("first") == 2 }
        assertTrue(capture(view, events) != null)
        view.stop()
        waitFor { events.names.last() == "stopped" }
    }

    @Test
    fun mutedVideoScaleTypeDetachAndStopRules() {
        // putAboveEverything puts the surface on top in z-order; without the mirror attribute, the
        // renderer is not mirrored.
        val view = PrivatorView(activity, attrs(R.attr.privator_core_av_putAboveEverything to "true"))
        val renderer = view.findViewById<SurfaceViewRenderer>(R.id.video)!!
        assertTrue(renderer.isZOrderedOnTop)
        assertFalse(mirrored(renderer, org.webrtc.SurfaceViewRenderer::class.java))
        // A parent of its own lets the view be detached and attached again below.
        val parent = FrameLayout(activity).also { activity.setContentView(it) }
        parent.addView(view)
        val events = Events().also(view::addViewStatusObserver)
        view.play(stream)
        waitFor { "first" in events.names && "size" in events.names }

        // Scale type reaches the renderer: FIT keeps the frame's shape, FILL takes the whole area.
        val atMost = MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST)
        // With FIT, the height follows the frame's shape: a 640x480 frame at a width of 400 gives
        // 400 * 480 / 640 = 300.
        renderer.measure(atMost, atMost)
        assertEquals(400 * events.size.height / events.size.width, renderer.measuredHeight)
        view.setScaleType(ScaleType.FILL)
        renderer.measure(atMost, atMost)
        // With FILL, the renderer takes the full 400 in both directions.
        assertEquals(400, renderer.measuredHeight)

        // Muted video: no frame to capture.
        stream.setVideoEnabled(false)
        // With video disabled, the capture returns null.
        assertNull(capture(view, events))
        stream.setVideoEnabled(true)

        // Detached: paused; attached again: plays again.
        parent.removeView(view)
        waitFor { events.names.last() == "paused" }
        parent.addView(view)
        waitFor { events.count("first") == 2 }
        // Attaching again starts rendering again, so "started" has been seen twice.
        assertEquals(2, events.count("started"))

        // Stopped: resume and reattaching find no stream.
        view.stop()
        waitFor { events.names.last() == "stopped" }
        parent.removeView(view)
        parent.addView(view)
        view.resume()
        // The sleep and the looper idle give any delayed work the chance to post an event. The
        // last event must still be "stopped".
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        assertEquals("stopped", events.names.last())
    }

    @Test
    fun stopEndsTheThreadThatDeliveredACapture() {
        val view = PrivatorView(activity)
        val events = Events().also(view::addViewStatusObserver)
        // Threads that exist before the capture, so that the render thread it starts can be told
        // apart from them.
        val others = Thread.getAllStackTraces().keys
        // This view never played, so the capture is null, but the capture still starts a render
        // thread.
        assertNull(capture(view, events))
        val started = Thread.getAllStackTraces().keys.filter { it.name == "renderThread" } - others
        assertEquals(1, started.size)
        view.stop()
        // stop must end that thread.
        waitFor { started.none { it.isAlive } }
    }

    @Test
    fun roundOrCornerRadiusClipsTheDrawing() {
        val round = VideoStreamView(activity, attrs(R.attr.privator_core_av_round to "true"))
        val corners = VideoStreamView(activity, attrs(R.attr.privator_core_av_corner_radius to "12px"))
        val plain = VideoStreamView(activity)
        val clips = mutableListOf<Path>()
        // A canvas that counts clipPath calls while still clipping as normal.
        val canvas = object : Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            override fun clipPath(path: Path): Boolean { clips += path; return super.clipPath(path) }
        }
        val exactly = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY)
        // Both round and a corner radius clip once; a plain view does not clip.
        for ((view, expected) in listOf(round to 1, corners to 1, plain to 0)) {
            clips.clear()
            // Measured and laid out at 100x100 inside a parent, so the view has a size when it is
            // drawn.
            val parent = FrameLayout(activity).apply { addView(view); measure(exactly, exactly); layout(0, 0, 100, 100) }
            parent.draw(canvas) // drawn by its parent, as the window draws it
            assertEquals(expected, clips.size)
        }
    }
}
