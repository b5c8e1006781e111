/*
 * Declares the capturer lifecycle callbacks; each one receives the capturer that raised the event,
 * and the start and error callbacks also carry the started stream or the failure.
 */
package com.privator.core_av.capturer

import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController

interface CapturerObserver<V : VideoController<*, *>, A : AudioController> {
    fun onCapturerStarted(capturer: Capturer<V, A>, stream: Stream)
    fun onCapturerError(capturer: Capturer<V, A>, error: CapturerException)
    fun onCapturerResumed(capturer: Capturer<V, A>)
    fun onCapturerPaused(capturer: Capturer<V, A>)
    fun onCapturerDestroyed(capturer: Capturer<V, A>)
}
