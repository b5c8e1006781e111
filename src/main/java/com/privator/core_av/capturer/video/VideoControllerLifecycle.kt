package com.privator.core_av.capturer.video

import android.os.Handler
import android.os.Looper
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * State and observers of a [VideoController], kept here for every controller since the interface
 * holds none.
 */
internal class VideoControllerRecord {
    /**
     * The state is read by posted notifications on the main thread and written by whichever thread
     * calls the lifecycle.
     */
    @Volatile
    var state = VideoController.State.INITIALIZING
    /**
     * Copy-on-write, so observers may be added or removed while a notification iterates.
     */
    val observers: MutableCollection<VideoControllerObserver> = CopyOnWriteArraySet()
}

/**
 * Weak keys: a controller that is no longer referenced loses its state and observers.
 */
private val records = WeakHashMap<VideoController<*, *>, VideoControllerRecord>()

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

internal val VideoController<*, *>.record: VideoControllerRecord
    get() = synchronized(records) { records.getOrPut(this) { VideoControllerRecord() } }

internal val VideoController<*, *>.mState: VideoController.State
    get() = record.state

/**
 * The state moves before the controller's hook runs, so events that the hook raises (its provider
 * stopping or failing) find the controller already moved. Observers hear of it on the main
 * thread, with the state current then, so a change already undone (a pause followed by a resume)
 * is not acted upon.
 */
private fun VideoController<*, *>.moveTo(state: VideoController.State) {
    record.state = state
    // Every move posts its own notification. Two quick moves, say STOPPED then STARTED, send two
    // notifications that both carry STARTED.
    mainHandler.post { observers.forEach { it.onStateChanged(mState) } }
}

/** Initializes a new controller */
fun VideoController<*, *>.init() {
    if (mState != VideoController.State.INITIALIZING) return
    moveTo(VideoController.State.INITIALIZED)
    onInit()
}

/** Starts an initialized or stopped controller */
fun VideoController<*, *>.start() {
    if (mState != VideoController.State.INITIALIZED && mState != VideoController.State.STOPPED) return
    moveTo(VideoController.State.STARTED)
    onStart()
}

/** Stops a started controller and disables its video */
fun VideoController<*, *>.stop() {
    if (mState != VideoController.State.STARTED) return
    moveTo(VideoController.State.STOPPED)
    onStop()
    // Video is disabled after onStop, so the hook sees the earlier setting.
    videoEnabled = false
}

/** Disposes the controller, unless it is already disposed or failed (which disposed it) */
fun VideoController<*, *>.dispose() {
    // FAILED counts as disposed, so onDispose never runs after onFailure.
    if (mState == VideoController.State.DISPOSED || mState == VideoController.State.FAILED) return
    moveTo(VideoController.State.DISPOSED)
    onDispose()
}

/** Fails the controller, unless it is already disposed or failed */
fun VideoController<*, *>.fail() {
    if (mState == VideoController.State.DISPOSED || mState == VideoController.State.FAILED) return
    moveTo(VideoController.State.FAILED)
    onFailure()
}
