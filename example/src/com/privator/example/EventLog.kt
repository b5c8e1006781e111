package com.privator.example

import android.graphics.Bitmap
import android.util.Log
import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.room.RoomActor
import com.privator.core_av.room.RoomObserver
import com.privator.core_av.room.RoomState
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.view.OnViewStatusObserver

/**
 * Prints what the SDK reports to one participant ([who]); the activities override what they act on.
 */
open class EventLog(private val who: String) : RoomObserver, PublisherObserver, SubscriberObserver, OnViewStatusObserver {

    /**
     * Every event goes out under this one tag, which ExampleHost reads back to print. Renaming the
     * tag silences that echo.
     */
    fun log(message: String) {
        Log.i("PrivatorExample", "[$who] $message")
    }

    /**
     * Each override below only writes a line. Subclasses that act on an event call super first, so
     * the line still appears.
     */
    override fun onRoomStateChanged(state: RoomState) = log("room state $state")
    /**
     * CallActivity overrides this to publish once the room is entered.
     */
    override fun onRoomEnter() = log("entered the room")
    override fun onRoomExit() = log("left the room")
    override fun onRoomReconnecting() = log("reconnecting")
    override fun onRoomError(reason: String) = log("room error: $reason")
    /**
     * WatchActivity overrides this to subscribe to the first remote stream it sees.
     */
    override fun onRemotePublisherJoined(stream: Stream) = log("remote publisher joined, stream ${stream.streamId}")
    override fun onRemotePublisherUpdateStream(stream: Stream) = log("remote stream ${stream.streamId} updated")
    override fun onRemotePublisherLeft(stream: Stream) = log("remote publisher left, stream ${stream.streamId}")
    /**
     * Reads publisher.stream to name the stream in the entry.
     */
    override fun onLocalPublisherJoined(publisher: Publisher) = log("own stream ${publisher.stream.streamId} is in the room")
    override fun onLocalPublisherRemoved(publisher: Publisher) = log("own stream ${publisher.stream.streamId} removed")
    override fun onLocalPublisherUpdateStream(publisher: Publisher) = log("own stream updated")
    override fun onRoomActorUpdateStream(roomActor: RoomActor) = log("actor ${roomActor.id} updated")
    override fun onLocalSubscriberJoined(subscriber: Subscriber) = log("subscriber of ${subscriber.stream.streamId} joined")
    override fun onLocalSubscriberUpdateStream(subscriber: Subscriber) = log("subscriber updated")
    override fun onLocalSubscriberRemoved(subscriber: Subscriber) = log("subscriber of ${subscriber.stream.streamId} removed")

    /**
     * Logs the new state together with the stream it belongs to, so entries from several
     * publishers can be told apart.
     */
    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) =
        log("publisher state $state, stream ${publisher.stream.streamId}")
    override fun onLocalPublisherAdded(publisher: Publisher) = log("publisher added")
    override fun onLocalPublisherConnected(publisher: Publisher, connected: Boolean) = log("publisher connected: $connected")
    override fun onLocalPublisherError(publisher: Publisher, reason: String) = log("publisher error: $reason")
    override fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean) = log("publisher audio muted: $muted")
    override fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean) = log("publisher video muted: $muted")

    /**
     * The same for a subscriber: the state and the remote stream it plays.
     */
    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) =
        log("subscriber state $state, stream ${subscriber.stream.streamId}")
    override fun onLocalSubscriberError(subscriber: Subscriber, reason: String) = log("subscriber error: $reason")
    override fun onLocalSubscriberAdded(subscriber: Subscriber) = log("subscriber added")
    override fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean) = log("subscriber connected: $connected")
    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) = log("subscriber audio muted: $muted")
    override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean) = log("subscriber video muted: $muted")
    override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) = log("screen sharing: $started")

    /**
     * Only the size is written; rotationDegree is left out of the entry.
     */
    override fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int) = log("view size ${width}x$height")
    override fun onRenderingPaused() = log("rendering paused")
    override fun onRenderingStarted() = log("rendering started")
    override fun onRenderingStopped() = log("rendering stopped")
    override fun onFirstFrameRendered() = log("first frame rendered")
    /**
     * The bitmap is not used and may be null.
     */
    override fun onFrameCaptured(bitmap: Bitmap?) = log("frame captured")
}
