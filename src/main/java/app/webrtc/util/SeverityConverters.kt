package app.webrtc.util

import org.webrtc.Logging

/**
 * Map WebRTC severity levels to [core_av] logger severity levels
 *
 */
internal fun Logging.Severity.toBaseLoggerPriority() = when (this) {
   // Priority 1 is not used by WebRTC severities, so it has no mapping back.
   Logging.Severity.LS_VERBOSE -> 0
   Logging.Severity.LS_INFO -> 2
   Logging.Severity.LS_WARNING -> 3
   Logging.Severity.LS_ERROR -> 4
   Logging.Severity.LS_NONE -> -1
}

/**
 * Maps BaseLogger Priority to WebRTC Severity levels
 *
 */
internal fun Int.toSeverity() = when (this) {
   // Values other than 0, 2, 3 and 4, including 1 and -1, become LS_NONE, which turns logging off.
   0 -> Logging.Severity.LS_VERBOSE
   2 -> Logging.Severity.LS_INFO
   3 -> Logging.Severity.LS_WARNING
   4 -> Logging.Severity.LS_ERROR
   else -> Logging.Severity.LS_NONE
}
