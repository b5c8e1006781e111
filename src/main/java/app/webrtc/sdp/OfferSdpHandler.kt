/*
 * Handles the offering side of an SDP exchange: it creates a local offer and applies it as the
 * local description, after which SdpHandler reports the processed offer through onSdpReady. It is
 * started with a null remote description, so hasRemoteDescription stays false and onSetSuccess
 * always takes the success path.
 */
package app.webrtc.sdp

import app.webrtc.listener.PeerConnectionHandshakeListener
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class OfferSdpHandler(override val peerConnection: PeerConnection, private val peerConnectionMediaConstraints: MediaConstraints, bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy?, peerConnectionHandshakeListener: PeerConnectionHandshakeListener) : SdpHandler(peerConnection, bandwidthThrottlingStrategy, peerConnectionHandshakeListener) {

    override fun startNegotiation(remoteSessionDescription: SessionDescription?) {
        core.logger?.info(CoreLogger.PEER_CONNECTION, message = "Create offer")
        core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Create offer with constraints=$peerConnectionMediaConstraints")
        // The created offer arrives in SdpHandler.onCreateSuccess, which filters it and then calls
        // setLocalDescription on the core thread.
        peerConnection.createOffer(this, peerConnectionMediaConstraints)
    }

    /**
     * No-op, because the offer path never applies a remote description; a remote answer goes
     * through a separate AnswerSdpHandler.
     */
    override fun onRemoteDescriptionSet(sessionDescription: SessionDescription?) = Unit

    override fun setLocalDescription(sessionDescription: SessionDescription?) {
        core.logger?.info(CoreLogger.PEER_CONNECTION, message = "Set created-offer as local description")
        core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Set created-offer as local description for ${sessionDescription?.description}")
        peerConnection.setLocalDescription(this, sessionDescription)
    }

}
