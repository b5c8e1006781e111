package app.webrtc.listener

import app.call.peer.BasePeerConnection
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage

/**
 * Events raised by a peer connection agent while it negotiates; each carries the agent so one
 * listener can serve several connections.
 */
interface PeerConnectionAgentListener {
    /**
     * On completed state meaning that handshake negotiation has completed
     *
     * @param peerConnectionAgent the instance of the agent that fired the event
     */
    fun onHandshakeCompleted(peerConnectionAgent: BasePeerConnection)

    /**
     * On handshake started
     *
     * @param peerConnectionAgent the instance of the agent that fired the event
     */
    fun onHandshakeStarted(peerConnectionAgent: BasePeerConnection)

    /**
     * On message to send
     *
     * @param peerConnectionAgent  the instance of the agent that fired the event
     * @param licodeHandshakeMessage the message to send
     */
    fun onHandshakeMessage(
            peerConnectionAgent: BasePeerConnection,
            licodeHandshakeMessage: LicodeHandshakeMessage
    )

    /**
     * On handshake failure
     *
     * @param peerConnectionAgent the instance of the agent that fired the event
     * @param reason the failure reason
     */
    fun onHandshakeFailed(peerConnectionAgent: BasePeerConnection, reason: String)
}
