package com.privator.core_av.subscriber

/**
 * Interface to receive [Subscriber] events.
 */
interface SubscriberObserver {
    /**
     * Triggered when the [SubscriberState] of [Subscriber] changes
     *
     * @param subscriber the [Subscriber]
     * @param state      the new [SubscriberState]
     */
    fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState)

    /**
     * Triggered when the [Subscriber] encounters an error
     *
     * @param subscriber the [Subscriber]
     * @param reason     the [String] explaining the error reason
     */
    fun onLocalSubscriberError(subscriber: Subscriber, reason: String)

    /**
     * Triggered when a [Subscriber] is added to the connection
     *
     * @param subscriber the [Subscriber] added
     */
    fun onLocalSubscriberAdded(subscriber: Subscriber)

    /**
     * Triggered when the connection state of a [Subscriber] changes
     *
     * @param subscriber the [Subscriber]
     * @param connected  true if the subscriber is connected
     */
    fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean)

    /**
     * Triggered when the local [Subscriber] toggles the audio state
     *
     * @param subscriber the [Subscriber]
     * @param muted          true if the local [Subscriber] muted himself
     */
    fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean)

    /**
     * Triggered when the local [Subscriber] toggles the video state
     *
     * @param subscriber the [Subscriber]
     * @param muted          true if the local [Subscriber] muted himself
     */
    fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean)

    /**
     * Triggered when the local [Subscriber] starts subscribing a screen share.
     *
     * @param subscriber the [Subscriber]
     * @param started    true if the local [Subscriber] has started a screen share
     */
    fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean)
}
