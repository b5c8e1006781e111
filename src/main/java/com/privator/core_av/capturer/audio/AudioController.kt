package com.privator.core_av.capturer.audio

import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher
import java.util.WeakHashMap

/**
 * Controls the audio capture of a capturer. The lifecycle calls ([init], [start], [stop],
 * [dispose]) move its [state] and call the matching hook of the concrete controller.
 */
interface AudioController {

    /**
     * The states an audio controller can be in
     */
    enum class State { UNINITIALIZED, INITIALIZED, STARTED, STOPPED, DISPOSED }

    /**
     * The audio dispatcher
     */
    val audioDispatcher: AudioDispatcher?

    /**
     * Whether the audio is enabled
     */
    var audioEnabled: Boolean

    /** The controller state */
    val state: State get() = synchronized(states) { states[this] } ?: State.UNINITIALIZED

    /** Called when the controller is initialized */
    fun onInit()

    /** Called when the controller is started */
    fun onStart()

    /** Called when the controller is stopped */
    fun onStop()

    /** Called when the controller is disposed */
    fun onDispose()
}

/** The state of each controller, since the interface holds none */
private val states = WeakHashMap<AudioController, AudioController.State>()

/**
 * Weak keys: a controller that is no longer referenced elsewhere loses its entry.
 */
private fun AudioController.moveTo(state: AudioController.State) = synchronized(states) { states[this] = state }

/** Initializes a new controller */
fun AudioController.init() {
    // A second init, or an init after dispose, does nothing.
    if (state != AudioController.State.UNINITIALIZED) return
    // The state moves before onInit, so the hook already sees INITIALIZED.
    moveTo(AudioController.State.INITIALIZED)
    onInit()
}

/** Starts an initialized or stopped controller */
fun AudioController.start() {
    // A disposed controller never starts again.
    if (state != AudioController.State.INITIALIZED && state != AudioController.State.STOPPED) return
    moveTo(AudioController.State.STARTED)
    onStart()
}

/** Stops a started controller and mutes its audio */
fun AudioController.stop() {
    if (state != AudioController.State.STARTED) return
    moveTo(AudioController.State.STOPPED)
    onStop()
    // Audio is muted only after onStop returns, so the hook still sees the earlier setting.
    audioEnabled = false
}

/** Disposes the controller, once */
fun AudioController.dispose() {
    // Any other state may be disposed, including UNINITIALIZED. onDispose runs even for a
    // controller that was never initialized.
    if (state == AudioController.State.DISPOSED) return
    moveTo(AudioController.State.DISPOSED)
    onDispose()
}
