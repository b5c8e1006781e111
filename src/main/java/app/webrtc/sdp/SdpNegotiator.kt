package app.webrtc.sdp

import org.webrtc.SessionDescription

/**
 * Sdp negotiator
 *
 */
internal interface SdpNegotiator {
    /**
     * Create offer
     */
    fun createOffer()

    /**
     * Set remote description
     *
     * @param sessionDescription the session description if any
     */
    fun setRemoteDescription(sessionDescription: SessionDescription?)
}
