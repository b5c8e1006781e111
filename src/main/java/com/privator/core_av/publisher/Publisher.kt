package com.privator.core_av.publisher

import com.privator.core_av.BaseUser
import com.privator.core_av.OnStreamListener
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.room.RoomActor
import com.privator.core_av.view.StreamView

/**
 * The local publisher used to publish own streams in the room
 *
 */
interface Publisher : RoomActor, Recordable, Broadcastable {

    /** Returns the user */
    val user: BaseUser

    /** Returns the publisher state */
    val state: PublisherState

    /** Returns the publisher options */
    val options: PubSubOptions

    /** Returns the capturer set */
    val capturer: Capturer<VideoController<*, *>, AudioController>?

    /** Sets the capturer
     * @param capturer Manages audio and video capture
     */
    fun <V : VideoController<*, *>, A : AudioController> setCapturer(capturer: Capturer<V, A>, muteOption: MuteStreamOption? = null): Publisher

    /** Adds the observer
     * @param observer
     */
    fun addPublisherObserver(observer: PublisherObserver): Publisher

    /** Returns the list of observers */
    val observers: List<PublisherObserver>

    /** Removes the observer
     * @param observer
     */
    fun removePublisherObserver(observer: PublisherObserver): Publisher

    /** sets the video rendering surface view
     * @param view Video rendering surface view
     * @param streamListener internal connection listener
     */
    fun setView(view: StreamView, streamListener: OnStreamListener): Publisher

    /** Release the video rendering surface view */
    fun releaseView()

    /**
     * @param bandwidthThrottlingStrategy the strategy used to calculate the bandwidth throttling.
     */
    fun setBandwidthThrottlingStrategy(bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy): Publisher
}
