/*
 * Checks the periodic stats poller: InternalStatsLogger polls every live StreamPeerConnection on a
 * timer and hands each observer an id and a map keyed by every InternalStatsTypes value. The test
 * stops any running poller, shortens the period to 100 ms, registers its observer and starts it.
 * Disposing one connection must end its reports while the other's continue, and stop must end all
 * delivery. The finally block restores the 1000 ms period, removes the observer and disposes both
 * connections, since all these calls are static and outlive the test.
 */
package com.privator.core_av.utils.logging

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.waitFor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class InternalStatsLoggerTest {

    @Test
    fun deliversParsedStatsOfEachLivePeerConnectionUntilStopped() {
        val ctx = RuntimeEnvironment.getApplication()
        PrivatorCoreAV.initWithDefaults(ctx)
        val got = CopyOnWriteArrayList<Pair<String, HashMap<InternalStatsTypes, String>>>()
        val observer = object : InternalStatsLogger {
            override fun onStats(id: String, stats: HashMap<InternalStatsTypes, String>) { got += id to stats }
        }
        val (pc1, pc2) = newPeerConnection() to newPeerConnection()
        try {
            InternalStatsLogger.stop()
            InternalStatsLogger.setPERIOD_MS(100)
            InternalStatsLogger.addStatsObserver(observer)
            InternalStatsLogger.start(ctx)
            // At least two reports for pc1 show that the polling repeats rather than firing once.
            assertTrue(waitFor(3000) { got.count { it.first == pc1.id } >= 2 && got.any { it.first == pc2.id } })
            val stats = got.first { it.first == pc1.id }.second
            // Every stats type must have an entry, even for a connection that was never
            // negotiated.
            assertEquals(InternalStatsTypes.values().toSet(), stats.keys)
            assertTrue(stats[InternalStatsTypes.BANDWIDTH]!!, stats[InternalStatsTypes.BANDWIDTH]!!.contains("SendBandwidth=1000000"))
            assertTrue(stats[InternalStatsTypes.ENCODER]!!, stats[InternalStatsTypes.ENCODER]!!.contains("Target BR: 800000"))

            // A disposed peer connection is no longer polled; the live one still is.
            pc1.dispose()
            // A condition that never holds just runs the looper for 300 ms, so reports already
            // queued for pc1 arrive before the clear.
            waitFor(300) { false }
            got.clear()
            // Only reports made after the clear count, so pc1 must be absent from all of them.
            assertTrue(waitFor(3000) { got.count { it.first == pc2.id } >= 2 })
            assertTrue(got.none { it.first == pc1.id })

            // stop ends the polling
            InternalStatsLogger.stop()
            // The same idle wait drains any report queued before stop. The 500 ms that follow are
            // five periods of 100 ms, in which nothing may arrive.
            waitFor(300) { false }
            got.clear()
            waitFor(500) { false }
            assertEquals(0, got.size)
        } finally {
            InternalStatsLogger.stop()
            InternalStatsLogger.setPERIOD_MS(1000)
            InternalStatsLogger.removeStatsObserver(observer)
            pc1.dispose()
            pc2.dispose()
        }
    }
}
