package com.privator.core_av.publisher

/**
 * A [PublisherObserver] is used to manage the events related to the publishing of a [Publisher]
 */
public interface PublisherObserver {
    /**
     * Issued when a [Publisher] state changed
     *
     * @param publisher The publisher receiving the state changed event
     * @param state the new state
     */
    public fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState)

    /**
     * Issued when a new local [Publisher] is created in a [Room]
     *
     * @param publisher The new publisher created
     */
    public fun onLocalPublisherAdded(publisher: Publisher)

    /**
     * Issued when a local [Publisher] changes its connection state
     *
     * @param publisher The publisher receiving the event
     * @param connected if the publisher is connected
     */
    public fun onLocalPublisherConnected(publisher: Publisher, connected: Boolean)

    /**
     * Issued when a local [Publisher] is errored for some reason
     *
     * @param publisher The publisher receiving the event
     * @param reason the publisher error
     */
    public fun onLocalPublisherError(publisher: Publisher, reason: String)

    /**
     * Issued when a local [Publisher] audio is muted/unmuted
     *
     * @param publisher The publisher receiving the event
     * @param muted if the audio of the publisher is muted
     */
    public fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean)

    /**
     * Issued when a local [Publisher] video is muted/unmuted
     *
     * @param publisher The publisher receiving the event
     * @param muted if the video of the publisher is muted
     */
    public fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean)
}
