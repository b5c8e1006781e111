package app.webrtc.listener

import com.privator.core_av.Stream

/**
 * Notified when a remote stream is added to or removed from a connection.
 */
interface StreamListener {
    /**
     * On remote stream removed
     *
     * @param stream the remote stream to be removed
     */
    fun onStreamRemoved(stream: Stream)

    /**
     * On remote stream added
     *
     * @param stream the remote stream
     */
    fun onStreamAdded(stream: Stream)
}
