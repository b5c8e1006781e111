package com.privator.core_av.capturer

/**
 * A failure of a capturer or of one of its controllers, as reported to its observers.
 */
class CapturerException(message: String) : RuntimeException(message)
