/*
 * Internal Throwable subclass that carries only a message, with no cause.
 */
package com.privator.core_av.subscriber.exceptions

internal class SubscriberException(message: String) : Throwable(message)
