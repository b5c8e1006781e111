package com.privator.core_av.publisher

/**
 * Exception thrown on a broadcasting error
 */
class BroadcastingException(message: String?) : Throwable(message)
