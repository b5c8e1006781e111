package com.privator.core_av.publisher

/**
 * Exception thrown on a recording error
 */
class RecordingException(message: String?) : Throwable(message)
