package com.privator.core_av.utils.logging

import com.privator.android_common.logging.PriorityLogger
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import org.webrtc.Loggable
import org.webrtc.Logging

/**
 * Core logging class.
 * Contains logging tags needed to select logs to discard or collect.
 *
 * @param priority the priority
 */
abstract class CoreLogger(priority: Int = 4) : PriorityLogger(priority) {

    /**
     * Adds the core bit flags to the parent's target mask with OR; for example, PUBLISHER or ROOM
     * gives 2 or 8 = 10. Each flag keeps its own bit, so any one can be tested separately.
     */
    private val target = super.getTarget() or PEER_CONNECTION or PUBLISHER or SUBSCRIBER or
        ROOM or CAPTURER or STREAM_VIDEO_VIEW or WEBRTC

    /**
     * Target tag, including all the core targets
     */
    override fun getTarget(): Int = target

    /**
     * Tag-based hooks that concrete loggers must implement.
     */
    abstract fun debug(tag: String, message: String)
    abstract fun info(tag: String, message: String)
    abstract fun verbose(tag: String, message: String)
    abstract fun warn(tag: String, message: String)
    abstract fun error(tag: String, message: String)

    // Forwards webrtc log messages to this logger under the WEBRTC target
    internal val webrtcLogger: Loggable = Loggable { message, severity, from ->
        when (severity) {
            // Verbose, info, warning and error are forwarded under the WEBRTC target, with the
            // webrtc source passed as the tag; any other severity is dropped.
            Logging.Severity.LS_VERBOSE -> verbose(WEBRTC, from, message)
            Logging.Severity.LS_INFO -> info(WEBRTC, from, message)
            Logging.Severity.LS_WARNING -> warn(WEBRTC, from, message)
            Logging.Severity.LS_ERROR -> error(WEBRTC, from, message)
            else -> {}
        }
    }

    /**
     * Every target is a distinct single bit from 1 to 64, so a new target must use the next free
     * shift (1 shl 7) to avoid overlapping an existing one.
     */
    companion object {
        const val PEER_CONNECTION = 1 shl 0
        const val PUBLISHER = 1 shl 1
        const val SUBSCRIBER = 1 shl 2
        const val ROOM = 1 shl 3
        const val CAPTURER = 1 shl 4
        const val STREAM_VIDEO_VIEW = 1 shl 5
        const val WEBRTC = 1 shl 6

        /**
         * Mark members or classes that are used as a log tag target
         */
        @Retention(AnnotationRetention.SOURCE)
        @MustBeDocumented
        annotation class LogTarget
    }
}
