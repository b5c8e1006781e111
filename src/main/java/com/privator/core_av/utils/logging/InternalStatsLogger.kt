package com.privator.core_av.utils.logging

import android.content.Context
import app.webrtc.util.executeOnMain
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.utils.logging.internal.InternalStatsLoggerParser
import org.webrtc.StatsReport
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal interface InternalStatsLogger {

    /**
     * Called when peer connection stats are available
     *
     * @param id current statistics category
     * @param stats stats during on the interval
     */
    fun onStats(id: String, stats: HashMap<InternalStatsTypes, String>)

    companion object {
        // Read only when start schedules the task, so a new value takes effect after stop and
        // start again.
        private var PERIOD_MS: Long = 1000

        fun getPERIOD_MS() = PERIOD_MS

        fun setPERIOD_MS(periodMs: Long) {
            PERIOD_MS = periodMs
        }

        // One thread, so ticks never run concurrently with each other.
        private val scheduler = Executors.newScheduledThreadPool(1)
        private var scheduledTask: ScheduledFuture<*>? = null
        private var isLogging = false

        private var logger: InternalStatsLoggerParser? = null
        // Each command takes a callback and delivers its reports to it. Keys are category ids
        // passed on to observers. Concurrent, as peer connections add and remove theirs while a
        // tick iterates.
        private var commands = ConcurrentHashMap<String /* id */, (((Array<StatsReport>) -> Unit) -> Unit)>()
        private var observers = mutableListOf<InternalStatsLogger>()


        /**
         * Subscribe to be notified of logs events
         *
         * @param logger the observer to notify
         */
        fun addStatsObserver(logger: InternalStatsLogger) {
            // Observer changes are posted to the main thread, like notifications.
            executeOnMain((PrivatorCoreAV.instance!! as PrivatorCoreAV).executor) {
                observers.add(logger)
            }
        }

        fun removeStatsObserver(logger: InternalStatsLogger) {
            executeOnMain((PrivatorCoreAV.instance!! as PrivatorCoreAV).executor) {
                observers.remove(logger)
            }
        }

        fun start(context: Context) {
            // Guards against scheduling a second periodic task on repeated start.
            if (isLogging) return
            isLogging = true
            logger = InternalStatsLoggerParser(context)
            val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
            // First tick runs immediately (delay 0), then every PERIOD_MS.
            scheduledTask = scheduler.scheduleAtFixedRate(
                    {
                        if (logger == null) return@scheduleAtFixedRate
                        // Every registered command is polled on each tick. Its callback may fire
                        // on any thread, so delivery is posted to the main thread.
                        commands.forEach { (k, v) ->
                            v.invoke { stats ->
                                if (logger != null) {
                                    executeOnMain(coreAV.executor) {
                                        observers.forEach { o ->
                                            o.onStats(k, logger!!.log(stats))
                                        }
                                    }
                                }
                            }
                        }
                    }, 0, PERIOD_MS, TimeUnit.MILLISECONDS
            )
        }

        internal fun addCommand(id: String, command: (((Array<StatsReport>) -> Unit) -> Unit)) {
            // Registering an existing id replaces its command.
            commands[id] = command
        }

        fun stop() {
            isLogging = false
            // cancel(true) may interrupt a tick in progress. The parser is kept, and a later start
            // replaces it.
            scheduledTask?.cancel(true)
        }

        internal fun removeCommand(id: String) {
            commands.remove(id)
        }

        internal fun destroy() {
            stop()
            commands.clear()
            // Observers are cleared asynchronously on the main thread, after this returns.
            removeAllObservers()
        }

        private fun removeAllObservers() {
            executeOnMain((PrivatorCoreAV.instance!! as PrivatorCoreAV).executor) {
                observers.clear()
            }
        }
    }
}
