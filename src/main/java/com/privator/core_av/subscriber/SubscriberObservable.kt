/*
 * Fans each subscriber event out to every registered observer by running the loop through
 * executeOnMain on coreAV.executor. The class holds the observer list it inherits from
 * ObserverRegistry and also implements SubscriberObserver. This lets it be passed wherever one
 * observer is expected while forwarding to many. All seven callbacks follow one pattern: capture
 * the arguments, then iterate the observers inside the executed block.
 */
package com.privator.core_av.subscriber

import core.observers.ObserverRegistry
import app.webrtc.util.executeOnMain

class SubscriberObservable : ObserverRegistry<SubscriberObserver>(), SubscriberObserver {

    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) {
        // The observers list is read when the block runs, not when this method is called, so
        // observers added or removed in between change who receives the event.
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberStateChanged(subscriber, state) }
        }
    }

    override fun onLocalSubscriberError(subscriber: Subscriber, reason: String) {
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberError(subscriber, reason) }
        }
    }

    override fun onLocalSubscriberAdded(subscriber: Subscriber) {
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberAdded(subscriber) }
        }
    }

    /**
     * Each call posts its own task; repeated toggles arrive in posting order, as the main
     * thread runs posted tasks in order.
     */
    override fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean) {
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberConnected(subscriber, connected) }
        }
    }

    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) {
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberAudioMuted(subscriber, muted) }
        }
    }

    override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean) {
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberVideoMuted(subscriber, muted) }
        }
    }

    override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) {
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberStartedScreenSharing(subscriber, started) }
        }
    }
}
