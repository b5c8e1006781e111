package com.privator.core_av.capturer.video.provider

import app.capture.provider.FrameProviderObserverCollection
import app.capture.provider.FrameProviderObservers
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import java.util.WeakHashMap

/**
 * State and observers of a [FrameProvider], kept here for every provider since the interface
 * holds none.
 */
internal class FrameProviderRecord {
    /**
     * The state may be read on a different thread from the one that moved it.
     */
    @Volatile
    var state = FrameProvider.State.UNINITIALIZED
    val observers: FrameProviderObserverCollection = FrameProviderObservers()
}

/**
 * Weak keys: a provider that is no longer referenced loses its state and observers.
 */
private val records = WeakHashMap<FrameProvider, FrameProviderRecord>()

internal val FrameProvider.record: FrameProviderRecord
    get() = synchronized(records) { records.getOrPut(this) { FrameProviderRecord() } }

/** The observers of the provider's events */
fun FrameProvider.getObservers(): FrameProviderObserverCollection = record.observers

/**
 * Initializes a new provider. Like the other calls, it moves the state before the hook runs, so
 * events that the hook raises find the provider already moved.
 */
fun FrameProvider.init(frameDispatcher: FrameDispatcher) {
    if (state != FrameProvider.State.UNINITIALIZED) return
    record.state = FrameProvider.State.INITIALIZED
    onInit(frameDispatcher)
}

/** Starts an initialized or stopped provider at its frame quality */
fun FrameProvider.start() {
    if (state != FrameProvider.State.INITIALIZED && state != FrameProvider.State.STOPPED) return
    record.state = FrameProvider.State.STARTED
    // The size and rate are read at each start, so a frameQuality change made while stopped
    // applies on the next start.
    onStart(frameQuality.width, frameQuality.height, frameQuality.fps)
}

/** Stops a started provider */
fun FrameProvider.stop() {
    if (state != FrameProvider.State.STARTED) return
    record.state = FrameProvider.State.STOPPED
    onStop()
}

/** Disposes the provider, unless it is already disposed or failed (which disposes it) */
fun FrameProvider.dispose() {
    // FAILED counts as disposed, so neither onDispose nor its observers run after a failure.
    if (state == FrameProvider.State.DISPOSED || state == FrameProvider.State.FAILED) return
    record.state = FrameProvider.State.DISPOSED
    onDispose()
}

/** Fails the provider, unless it is already disposed or failed */
fun FrameProvider.fail(exception: FrameProvider.Exception) {
    if (state == FrameProvider.State.DISPOSED || state == FrameProvider.State.FAILED) return
    // A provider can fail from any other state, including UNINITIALIZED and STOPPED.
    record.state = FrameProvider.State.FAILED
    onFailure(exception)
}
