package app.webrtc.sdp

import app.webrtc.listener.PeerConnectionHandshakeListener
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * The default sdp negotiator.
 *
 * @param peerConnection                   the peer connection
 * @param peerConnectionMediaConstraints   the constraints
 * @param bandwidthThrottlingStrategy      the bandwidth strategy
 * @param peerConnectionHandshakeListener  the handshake listener
 * @constructor Create a new instance of the sdp negotiator
 */
internal class DefaultSdpNegotiator(val peerConnection: PeerConnection, val peerConnectionMediaConstraints: MediaConstraints, val bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy?, val peerConnectionHandshakeListener: PeerConnectionHandshakeListener) : SdpNegotiator {

    /**
     * Each call builds a fresh handler, so negotiation state is never shared between rounds; the
     * argument-less call leaves the remote flag false.
     */
    override fun createOffer() = OfferSdpHandler(peerConnection, peerConnectionMediaConstraints, bandwidthThrottlingStrategy, peerConnectionHandshakeListener).setRemoteDescription()
    /**
     * A remote description always goes through the answer handler, which also accepts an answer to
     * our own offer without replying.
     */
    override fun setRemoteDescription(sessionDescription: SessionDescription?) = AnswerSdpHandler(peerConnection, peerConnectionMediaConstraints, bandwidthThrottlingStrategy, peerConnectionHandshakeListener).setRemoteDescription(sessionDescription)

}
