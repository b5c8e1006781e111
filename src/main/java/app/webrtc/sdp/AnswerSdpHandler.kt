/*
 * Handles the answering side of an SDP exchange on top of SdpHandler: it applies a received remote
 * description and, when that description is an offer, creates a local answer and applies it as the
 * local description. SdpHandler posts each step to the core thread, so the hooks here run in the
 * order startNegotiation, onRemoteDescriptionSet, setLocalDescription.
 */
package app.webrtc.sdp

import app.webrtc.listener.PeerConnectionHandshakeListener
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class AnswerSdpHandler(override val peerConnection: PeerConnection, private val peerConnectionMediaConstraints: MediaConstraints, bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy?, peerConnectionHandshakeListener: PeerConnectionHandshakeListener) : SdpHandler(peerConnection, bandwidthThrottlingStrategy, peerConnectionHandshakeListener) {

    override fun startNegotiation(remoteSessionDescription: SessionDescription?) {
        core.logger?.info(CoreLogger.PEER_CONNECTION, message = "Set received-${remoteSessionDescription?.type} as remote description")
        core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Set received-${remoteSessionDescription?.type} as remote description for ${remoteSessionDescription?.description}")
        // Passing this as observer routes the result to SdpHandler.onSetSuccess, which calls
        // onRemoteDescriptionSet because hasRemoteDescription is true.
        peerConnection.setRemoteDescription(this, remoteSessionDescription)
    }

    override fun onRemoteDescriptionSet(sessionDescription: SessionDescription?) {
        // A remote answer completes an exchange that began with a local offer, so no answer is
        // created and the listener's onRemoteDescriptionSet, already posted by SdpHandler, is the
        // last event.
        if (sessionDescription?.type == SessionDescription.Type.ANSWER) return
        core.logger?.info(CoreLogger.PEER_CONNECTION, message = "Create answer")
        core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Create answer with constraints=$peerConnectionMediaConstraints")
        peerConnection.createAnswer(this, peerConnectionMediaConstraints)
    }

    override fun setLocalDescription(sessionDescription: SessionDescription?) {
        core.logger?.info(CoreLogger.PEER_CONNECTION, message = "Set created-answer as local description")
        core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Set created-answer as local description for ${sessionDescription?.description}")
        peerConnection.setLocalDescription(this, sessionDescription)
    }

}
