/*
 * Drives one SDP sequence on a WebRTC PeerConnection and acts as the SdpObserver for each call
 * made on it. A description coming in through setRemoteDescription or onCreateSuccess is rewritten
 * by the bandwidth strategy and the codec filter, stored in description, and handed to a subclass
 * hook on the core thread. WebRTC callbacks then lead either to the next hook or, once the local
 * description is set, to capping the audio bitrate and posting onSdpReady with the stored
 * description. A failure at any step is logged and posted as onSdpFailed.
 */
package app.webrtc.sdp

import app.webrtc.util.executeOnMain
import app.sdp.SdpCodecFilter
import app.webrtc.listener.PeerConnectionHandshakeListener
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal abstract class SdpHandler(peerConnection: PeerConnection, private val bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy?, private val peerConnectionHandshakeListener: PeerConnectionHandshakeListener) : SdpObserver {

    private val sdpProcessor = SdpCodecFilter()
    private var description: SessionDescription? = null
    val core: PrivatorCoreAV = PrivatorCoreAV.instance as PrivatorCoreAV
    open val peerConnection: PeerConnection
    /**
     * onSetSuccess receives no argument, so this flag tells it whether the set that finished was
     * the remote description (true) or the local one (false).
     */
    private var hasRemoteDescription = false

    /**
     * Applies the bandwidth override when a strategy exists, then audio codec preferences. If the
     * filter returns null, the description as passed in is kept, and a null input stays null.
     */
    private fun updateDescription(value: SessionDescription?) {
        description = if (value != null) {
            val newValue = bandwidthThrottlingStrategy?.overrideSDPMaxBw(value) ?: value
            sdpProcessor.applyCodecPreferences(newValue, SdpCodecFilter.CodecTrack.AudioCodecTrack(), null) ?: value
        } else {
            value
        }
    }

    /**
     * Caps the first encoding of each audio sender at 32000 bps. An empty encodings list or any
     * other throwable ends the loop and is only logged, so negotiation still reports success.
     */
    private fun setAudioMaxBitrate() {
        core.logger?.info(CoreLogger.PEER_CONNECTION, message = "Setting max bit rate for audio track to 32k...")
        try {
            peerConnection.senders.forEach {
                if (it.track()?.kind() == "audio") {
                    val params = it.parameters
                    val encodingParameters = params.encodings[0]
                    encodingParameters?.maxBitrateBps = 32000
                    it.setParameters(params)
                }
            }
        } catch (t: Throwable) {
            core.logger?.error(CoreLogger.PEER_CONNECTION, message = "Could not set 32k as max bitrate bps for audio track!")
        }

    }

    private fun rejectIfNull(sessionDescription: SessionDescription?): Boolean {
        if (sessionDescription == null) {
            reportFailure("Session Description was null!!")
            return true
        }
        return false
    }

    /**
     * Sends the stored, processed description rather than the raw one from WebRTC, and reports a
     * failure instead when none is stored.
     */
    private fun reportSuccess() {
        if (rejectIfNull(description)) return
        executeOnMain(core.executor) {
            peerConnectionHandshakeListener.onSdpReady(peerConnection, description)
        }
    }

    private fun reportFailure(message: String) {
        executeOnMain(core.executor) {
            core.logger?.error(CoreLogger.PEER_CONNECTION, message = message)
            peerConnectionHandshakeListener.onSdpFailed(peerConnection, message)
        }
    }

    /**
     * Starts the negotiation, either from a received remote description or by creating an offer.
     *
     * @param remoteSessionDescription the processed remote description if any
     */
    protected abstract fun startNegotiation(remoteSessionDescription: SessionDescription?)

    /**
     * Called once the remote description has been set.
     *
     * @param sessionDescription the processed remote description
     */
    protected abstract fun onRemoteDescriptionSet(sessionDescription: SessionDescription?)

    /**
     * Called on the core thread with the processed created description; implementations pass this
     * as observer so that onSetSuccess follows.
     */
    protected abstract fun setLocalDescription(sessionDescription: SessionDescription?)

    /**
     * Set the remote description in webrtc environment
     *
     * @param sessionDescription the remote description if any
     */
    fun setRemoteDescription(sessionDescription: SessionDescription? = null) {
        // Set before posting, so that onSetSuccess after the remote set takes the remote branch. A
        // null description, as passed by createOffer, leads the subclass to create one instead.
        hasRemoteDescription = sessionDescription != null
        core.coreThread.post {
            updateDescription(sessionDescription)
            startNegotiation(description)
        }
    }

    override fun onCreateSuccess(sessionDescription: SessionDescription?) {
        if (rejectIfNull(sessionDescription)) return
        // The next onSetSuccess belongs to the local description, so it has to take the success
        // branch.
        hasRemoteDescription = false
        core.coreThread.post {
            updateDescription(sessionDescription)
            setLocalDescription(description)
        }
    }

    override fun onCreateFailure(error: String?) = reportFailure("Failed to create a session description!! Reason of failure: $error")

    override fun onSetSuccess() {
        if (hasRemoteDescription) {
            executeOnMain(core.executor) { peerConnectionHandshakeListener.onRemoteDescriptionSet(peerConnection) }
            core.coreThread.post { onRemoteDescriptionSet(description) }
        } else {
            setAudioMaxBitrate()
            reportSuccess()
        }
    }

    override fun onSetFailure(error: String?) = reportFailure("Failed to set a session description!! Reason of failure: $error")

    init {
        this.peerConnection = peerConnection
    }

}
