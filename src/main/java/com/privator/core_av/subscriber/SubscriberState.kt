package com.privator.core_av.subscriber

/**
 * The states of a [Subscriber]
 */
enum class SubscriberState {
    /** Not subscribed, can subscribe */
    UN_SUBSCRIBED,
    /** Subscribe requested */
    SUBSCRIBING,
    /** Subscribed */
    SUBSCRIBED,
    /** Unsubscribing */
    UN_SUBSRIBING,
    /** Ended by an error */
    FAILED,
    /** Released */
    DISPOSED
}
