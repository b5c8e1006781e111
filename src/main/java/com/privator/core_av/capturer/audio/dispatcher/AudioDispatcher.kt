package com.privator.core_av.capturer.audio.dispatcher

/**
 * Delivers the captured audio to the stream.
 */
interface AudioDispatcher {

    /**
     * The states an audio dispatcher can be in
     */
    enum class State { UNINITIALIZED, INITIALIZED, DISPOSED }

    /**
     * This is writable, and the interface enforces no order between the states.
     */
    var state: State

    fun init()

    fun start()

    fun stop()

    fun dispose()
}
