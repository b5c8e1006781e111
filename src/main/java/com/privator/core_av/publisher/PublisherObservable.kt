package com.privator.core_av.publisher

import app.webrtc.util.executeOnMain
import core.observers.ObserverRegistry

/** @internal */
internal open class PublisherObservable : ObserverRegistry<PublisherObserver>(), PublisherObserver {

    /** @internal */
    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) = executeOnMain(coreAV.executor) {
        // Each event is fanned out to every registered observer inside executeOnMain, posted to the
        // main thread, so observers get it there rather than directly on the
        // reporting thread.
        observers.forEach { it.onLocalPublisherStateChanged(publisher, state) }
    }

    /** @internal */
    override fun onLocalPublisherAdded(publisher: Publisher) = executeOnMain(coreAV.executor) {
        // The observers list is read when the block runs, so an observer added before then still
        // gets the event.
        observers.forEach { it.onLocalPublisherAdded(publisher) }
    }

    /** @internal */
    override fun onLocalPublisherConnected(publisher: Publisher, connected: Boolean) = executeOnMain(coreAV.executor) {
        observers.forEach { it.onLocalPublisherConnected(publisher, connected) }
    }

    /** @internal */
    override fun onLocalPublisherError(publisher: Publisher, reason: String) = executeOnMain(coreAV.executor) {
        observers.forEach { it.onLocalPublisherError(publisher, reason) }
    }

    /** @internal */
    override fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean) = executeOnMain(coreAV.executor) {
        observers.forEach { it.onLocalPublisherAudioMuted(publisher, muted) }
    }

    /** @internal */
    override fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean) = executeOnMain(coreAV.executor) {
        observers.forEach { it.onLocalPublisherVideoMuted(publisher, muted) }
    }
}
