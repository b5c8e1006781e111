package app.webrtc.listener

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Callbacks fired by SdpHandler; every method here is posted to the main thread,
 * never run on the core thread.
 */
interface PeerConnectionHandshakeListener {
    /**
     * On remote description set for PeerConnection.
     *
     * @param peerConnection the PeerConnection
     */
    fun onRemoteDescriptionSet(peerConnection: PeerConnection)

    /**
     * On session description ready.
     *
     * @param peerConnection     the PeerConnection
     * @param sessionDescription the session description to send to remote
     */
    fun onSdpReady(peerConnection: PeerConnection, sessionDescription: SessionDescription?)

    /**
     * On session description fails
     * @param peerConnection       the PeerConnection
     * @param reason the report failure reason
     */
    fun onSdpFailed(peerConnection: PeerConnection, reason: String)

}
