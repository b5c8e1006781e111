/*
 * Acts as a single RoomObserver standing in for many: the room code can hold it as its one
 * observer, and each callback it receives is forwarded, with the same argument, to every observer
 * in the inherited ObserverRegistry. All fifteen callbacks follow one pattern, so a new
 * RoomObserver callback reaches listeners only once it is overridden here in the same way. The
 * observer collection is read inside the posted block, so it reflects registrations as of when the
 * block runs, not when the event was fired.
 */
package com.privator.core_av.room

import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.subscriber.Subscriber
import core.observers.ObserverRegistry
import app.webrtc.util.executeOnMain

/**
 * Fans every room event out to all registered observers, always posting the dispatch onto the main
 * thread so callers may fire events from any thread.
 */
internal class RoomObservable : ObserverRegistry<RoomObserver>(), RoomObserver {

    /**
     * Observers are called one after another within a single posted block, in the registry's
     * iteration order, so an observer that throws keeps the observers after it from getting this
     * event.
     */
    override fun onRemotePublisherJoined(stream: Stream) {
        executeOnMain(coreAV.executor) { observers.forEach { it.onRemotePublisherJoined(stream) } }
    }

    override fun onRemotePublisherUpdateStream(stream: Stream) {
        executeOnMain(coreAV.executor) { observers.forEach { it.onRemotePublisherUpdateStream(stream) } }
    }

    override fun onRemotePublisherLeft(stream: Stream) {
        executeOnMain(coreAV.executor) { observers.forEach { it.onRemotePublisherLeft(stream) } }
    }

    override fun onLocalPublisherJoined(publisher: Publisher) {
        executeOnMain(coreAV.executor) { observers.forEach { it.onLocalPublisherJoined(publisher) } }
    }

    override fun onLocalPublisherRemoved(publisher: Publisher) {
        executeOnMain(coreAV.executor) { observers.forEach { it.onLocalPublisherRemoved(publisher) } }
    }

    override fun onLocalPublisherUpdateStream(publisher: Publisher) {
        executeOnMain(coreAV.executor) { observers.forEach { it.onLocalPublisherUpdateStream(publisher) } }
    }

    override fun onRoomActorUpdateStream(roomActor: RoomActor) {
        executeOnMain(coreAV.executor) { observers.forEach { it.onRoomActorUpdateStream(roomActor) } }
    }

    override fun onLocalSubscriberJoined(subscriber: Subscriber) {
        executeOnMain(coreAV.executor) { observers.forEach { it.onLocalSubscriberJoined(subscriber) } }
    }

    override fun onLocalSubscriberUpdateStream(subscriber: Subscriber) {
        executeOnMain(coreAV.executor) { observers.forEach { it.onLocalSubscriberUpdateStream(subscriber) } }
    }

    override fun onLocalSubscriberRemoved(subscriber: Subscriber) {
        executeOnMain(coreAV.executor) { observers.forEach { it.onLocalSubscriberRemoved(subscriber) } }
    }

    override fun onRoomEnter() {
        executeOnMain(coreAV.executor) { observers.forEach { it.onRoomEnter() } }
    }

    override fun onRoomExit() {
        executeOnMain(coreAV.executor) { observers.forEach { it.onRoomExit() } }
    }

    override fun onRoomReconnecting() {
        executeOnMain(coreAV.executor) { observers.forEach { it.onRoomReconnecting() } }
    }

    override fun onRoomStateChanged(state: RoomState) {
        executeOnMain(coreAV.executor) { observers.forEach { it.onRoomStateChanged(state) } }
    }

    /**
     * Reporting an error here leaves the observer set as it is, so later events still go to the
     * same observers.
     */
    override fun onRoomError(reason: String) {
        executeOnMain(coreAV.executor) { observers.forEach { it.onRoomError(reason) } }
    }
}
