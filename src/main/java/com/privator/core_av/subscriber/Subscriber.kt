package com.privator.core_av.subscriber

import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.room.RoomActor
import com.privator.core_av.view.StreamView

/**
 * Interface to represent a subscriber to a [Stream]
 */
interface Subscriber : RoomActor {
    /**
     * Get the current [SubscriberState] of this [Subscriber]
     */
    val state: SubscriberState

    /**
     * Narrows the RoomActor stream accessor to a non-null Stream, so callers never need a null
     * check.
     */
    override val stream: Stream

    /**
     * Add a subscribe observer.
     *
     * @param observer the observer
     * @return the subscriber
     */
    fun addSubscribeObserver(observer: SubscriberObserver): Subscriber

    /**
     * Remove a subscribe observer.
     *
     * @param observer the observer
     * @return the subscriber
     */
    fun removeSubscribeObserver(observer: SubscriberObserver): Subscriber

    /**
     * Get the observers
     *
     * @return the list of registered [SubscriberObserver]
     */
    val observers: List<SubscriberObserver>

    /**
     * Define the view to be used for rendering the [Stream] video of this subscriber
     *
     * @param view           the [StreamView]
     * @param streamListener the [OnStreamListener] listener for stream events
     * @return the this Subscriber
     */
    fun setView(view: StreamView, streamListener: OnStreamListener): Subscriber

    /**
     * Remove the [StreamView] of this [Subscriber]
     */
    fun releaseView()

    /**
     * Set the quality for the [Stream]
     *
     * @param videoResolutionQuality the resolution [VideoResolutionQuality]
     * @param videoFpsQuality        the fps [VideoFpsQuality]
     * @return the this Subscriber
     */
    fun setQuality(
        videoResolutionQuality: VideoResolutionQuality,
        videoFpsQuality: VideoFpsQuality
    ): Subscriber

    /**
     * Set the [PubSubOptions] of this subscriber
     *
     * @return the this Subscriber
     */
    fun setOptions(pubSubOptions: PubSubOptions): Subscriber

    /**
     * Get the [PubSubOptions] of this subscriber
     */
    val options: PubSubOptions
}
