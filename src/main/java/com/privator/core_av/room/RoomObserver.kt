package com.privator.core_av.room

import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.subscriber.Subscriber

/**
 * Receives the events of a [Room], on the main thread
 */
interface RoomObserver {
    /** A remote stream has been published in the room */
    fun onRemotePublisherJoined(stream: Stream)

    /** A remote stream changed its configuration (mute, screen share) */
    fun onRemotePublisherUpdateStream(stream: Stream)

    /** A remote stream has left the room */
    fun onRemotePublisherLeft(stream: Stream)

    /** A local publisher's stream has been added to the room */
    fun onLocalPublisherJoined(publisher: Publisher)

    /** A local publisher's stream has been removed from the room */
    fun onLocalPublisherRemoved(publisher: Publisher)

    /** A local publisher changed its stream (mute) */
    fun onLocalPublisherUpdateStream(publisher: Publisher)

    /** A publisher or subscriber changed its stream */
    fun onRoomActorUpdateStream(roomActor: RoomActor)

    /** A local subscriber has subscribed */
    fun onLocalSubscriberJoined(subscriber: Subscriber)

    /** A local subscriber changed its stream (mute, screen share) */
    fun onLocalSubscriberUpdateStream(subscriber: Subscriber)

    /** A local subscriber's stream has been removed from the room */
    fun onLocalSubscriberRemoved(subscriber: Subscriber)

    /** The room has been joined */
    fun onRoomEnter()

    /** The room has been left */
    fun onRoomExit()

    /** The room is reconnecting */
    fun onRoomReconnecting()

    /** The room changed its state */
    fun onRoomStateChanged(state: RoomState)

    /** The room failed */
    fun onRoomError(reason: String)
}
