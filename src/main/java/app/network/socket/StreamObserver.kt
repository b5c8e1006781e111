package app.network.socket

import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.StreamConfig

/**
 * Stream lifecycle callbacks; the unsubscribed, removed and failed ids may be null, while the
 * subscribed and configured ids are never null.
 */
internal interface StreamObserver {
    /**
     * Stream unsubscribed
     */
    fun onStreamUnsubscribed(streamId: String?, peerSocket: String)

    /**
     * Stream added
     */
    fun onStreamAdded(stream: Stream)

    /**
     * Stream removed
     */
    fun onStreamRemoved(streamId: String?)

    /**
     * Stream configured
     */
    fun onStreamConfigured(streamId: String, streamConfig: StreamConfig)

    /**
     * Stream failed to connect
     */
    fun onStreamFailed(streamId: String?)

    /**
     * Room ready
     */
    fun onRoomReady()

    /**
     * Stream subscribed
     */
    fun onStreamSubscribed(streamId: String, peerSocket: String)
}
