/*
 * Declares a media capturer that holds an optional video controller and an optional audio
 * controller on one Stream, with observers and a start, pause, resume and destroy lifecycle.
 * Option blocks choose which tracks pause or resume touch.
 */
package com.privator.core_av.capturer

import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController

interface Capturer<V : VideoController<*, *>, A : AudioController> {

    val video: V?

    val audio: A?

    fun addCapturerObserver(observer: CapturerObserver<V, A>): Capturer<V, A>

    fun removeCapturerObserver(observer: CapturerObserver<V, A>): Capturer<V, A>

    fun removeAllObservers()

    /**
     * This is derived from state, so only the RUNNING state counts as running.
     */
    val isRunning: Boolean
        get() = state == CapturerState.RUNNING

    val id: String

    val state: CapturerState

    val stream: Stream

    fun start()

    /**
     * Allow resuming the previously paused capturer.
     *
     * @param options
     * - ResumeOptions
     */
    fun resume(options:(ResumeOptions.()->Unit)? = null): ResumeOptions

    /**
     * Pause the current capturer
     *
     * @param options
     * - PauseOptions
     */
    fun pause(options: (PauseOptions.() -> Unit)? = null): PauseOptions

    /**
     * Destroy the capturer
     */
    fun destroy()

    /**
     * Both flags default to true, so the defaults select both video and audio.
     */
    data class PauseOptions(var pauseVideo: Boolean = true, var pauseAudio: Boolean = true)

    data class ResumeOptions(var resumeVideo: Boolean = true, var resumeAudio: Boolean = true)
}
