package com.privator.core_av.subscriber

import com.privator.core_av.networking.models.PubSubOptions

/**
 * What the room does with its subscribers
 */
interface SubscriberOperations {
    /** The subscribe options, which the room changes to mute all subscribers */
    var options: PubSubOptions

    /** Subscribes to the stream */
    fun subscribe(): Subscriber

    /** Stops subscribing */
    fun unsubscribe()

    /** Releases the subscriber */
    fun dispose()
}
