package com.privator.core_av

import com.privator.core_av.view.StreamView

/**
 * Told when a [Stream] can be played in the view it was given to.
 */
fun interface OnStreamListener {
    /**
     * The stream has media and can be played in the view
     *
     * @param view the view set for the stream
     * @param stream the stream ready to play
     */
    fun onReadyToPlay(view: StreamView, stream: Stream)
}
