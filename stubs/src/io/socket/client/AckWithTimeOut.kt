// Replacement written for this project for io.socket.client.AckWithTimeOut (not in socket.io-client 1.0.2).
package io.socket.client

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An [Ack] that is called with a [NoAck] as first argument when no reply came within [timeout]
 * milliseconds of its creation. Subclasses begin [call] with `if (!settle()) return`, so each ack
 * handles exactly one call: the reply, or the timeout's NoAck; whichever comes later is dropped.
 */
abstract class AckWithTimeOut(timeout: Long) : Ack {
    private val settled = AtomicBoolean()
    private val timeoutTask = scheduler.schedule({ if (!settled.get()) call(NoAck()) }, timeout, TimeUnit.MILLISECONDS)

    /**
     * Settles this ack: true for its first call, which stops the timer, false for any later one.
     */
    fun settle(): Boolean = settled.compareAndSet(false, true).also { if (it) timeoutTask.cancel(false) }

    private companion object {
        // One daemon thread for all the timers; a cancelled timer leaves its queue at once.
        val scheduler = ScheduledThreadPoolExecutor(1, ThreadFactory { Thread(it, "AckWithTimeOut").apply { isDaemon = true } })
            .apply { removeOnCancelPolicy = true }
    }
}
