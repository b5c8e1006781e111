/*
 * Checks that a logger passed to PrivatorCoreAV.Builder receives both WebRTC's native log lines
 * and the SDK's own peer-connection lines, filtered by a priority and a target mask.
 * RecordingLogger turns each level hook into a "<letter> <message>" line. newPeerConnection builds
 * a StreamPeerConnection without a real agent and is also used by InternalStatsLoggerTest.
 * PrivatorCoreAV is held in static fields, so the test clears them by reflection before init and
 * again afterwards, then restores default initialisation for later tests.
 */
package com.privator.core_av.utils.logging

import app.call.peer.StreamPeerConnection
import app.webrtc.listener.PeerConnectionAgentListener
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.waitFor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** Records what passes its filters, as "<level> <message>". */
internal class RecordingLogger(priority: Int, private val mask: Int) : CoreLogger(priority) {
    val lines = CopyOnWriteArrayList<String>()
    /**
     * The constructor's mask is reported as this logger's target, which decides which SDK lines
     * reach it.
     */
    override fun getTarget() = mask
    override fun verbose(tag: String, message: String) { lines += "V $message" }
    override fun debug(tag: String, message: String) { lines += "D $message" }
    override fun info(tag: String, message: String) { lines += "I $message" }
    override fun warn(tag: String, message: String) { lines += "W $message" }
    override fun error(tag: String, message: String) { lines += "E $message" }
}

/**
 * The agent listener is a proxy that answers every call with null, so the connection can be built
 * and driven in the test.
 */
internal fun newPeerConnection() = StreamPeerConnection(Stream(false), emptyList(), true, true, null, null,
    Proxy.newProxyInstance(PeerConnectionAgentListener::class.java.classLoader, arrayOf(PeerConnectionAgentListener::class.java)) { _, _, _ -> null } as PeerConnectionAgentListener)

@RunWith(RobolectricTestRunner::class)
class CoreLoggerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    // Sets the static initialized and instance fields back to false and null, so init and
    // initWithDefaults can run again.
    private fun reset() = listOf("initialized" to false, "instance" to null).forEach { (name, value) ->
        PrivatorCoreAV::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    @Test
    fun builderLoggerGetsSdkAndWebRtcLinesThroughItsFilters() {
        // Priority 2 lets info and error lines through but, as the assertions below show, not
        // debug lines.
        val logger = RecordingLogger(2, CoreLogger.PEER_CONNECTION or CoreLogger.WEBRTC)
        reset()
        try {
            PrivatorCoreAV.init(PrivatorCoreAV.Builder(ctx).setLogger(logger))
            // WebRTC's own LS_INFO line reaches the info hook (priority 2 -> LS_INFO)
            assertTrue(logger.lines.toString(), logger.lines.any { it.startsWith("I PeerConnectionFactory initialized") })
            // The SDK's peer-connection lines: info and error pass; debug is below the priority and
            // the PUBLISHER-target lines of addStream are outside the mask.
            val pc = newPeerConnection()
            // addStream logs asynchronously, so each expected line is waited for rather than
            // checked at once.
            pc.addStream(Stream(false), null)
            assertTrue(waitFor(3000) { logger.lines.any { it.startsWith("I Local OFFER set") } })
            assertTrue(waitFor(3000) { logger.lines.any { it.startsWith("E MediaStream was null") } })
            assertTrue(logger.lines.contains("I Creating peerConnection..."))
            // No debug line and no "Add stream" line may have passed the filters.
            assertFalse(logger.lines.toString(), logger.lines.any { it.startsWith("D ") || it.contains("Add stream") })
            pc.dispose()
            // dispose logs "Closed" at info level, which is also asynchronous.
            assertTrue(waitFor(3000) { logger.lines.contains("I Closed") })
        } finally {
            reset()
            // Restores a default SDK for whichever test runs next.
            PrivatorCoreAV.initWithDefaults(ctx)
        }
    }
}
