package com.privator.core_av.publisher.exceptions

/**
 * Error raised when a publisher is used wrongly (e.g. published without a capturer)
 */
internal class PublisherException(message: String) : Throwable(message)
