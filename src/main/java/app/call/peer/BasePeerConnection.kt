package app.call.peer

import app.webrtc.listener.PeerConnectionAgentListener
import app.webrtc.listener.PeerConnectionHandshakeListener
import app.webrtc.util.executeOnMain
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.AnswerHandshakeMessage
import com.privator.core_av.networking.internal.models.Candidate
import com.privator.core_av.networking.internal.models.CandidateHandshakeMessage
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.OfferHandshakeMessage
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Base wrapper of a [PeerConnection] attached to a [Stream]
 *
 */
abstract class BasePeerConnection(
    /**
     * The stream this peerConnection is attached to
     */
    var stream: Stream,
    iceServers: List<PeerConnection.IceServer>?,
    peerConnectionStatusListener: PeerConnectionAgentListener) : PeerConnection.Observer, PeerConnectionHandshakeListener {

    /**
     * Flag telling whether the peerConnection is ready
     */
    var isReady = false

    /**
     * The agent listener receiving [PeerConnection] events
     */
    open var statusListener = peerConnectionStatusListener

    /**
     *  The peer socket received with the handshake messages
     */
    var peerSocket : String? = null

    /**
     * The peerConnection
     */
    var peerConnection : PeerConnection? = null

    /**
     * Exposes a [PrivatorCoreAV] this peerConnection is attached to
     */
    val coreAV: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

    /**
     * Creation happens during construction, so subclasses initialized afterwards can rely on
     * peerConnection being set unless failure was reported.
     */
    init {
        try {
            coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "Creating peerConnection...")
            // The null check is redundant in practice, since the property initializer runs before
            // this block; creation happens once per instance.
            if (null == peerConnection) peerConnection = coreAV.peerConnectionFactory.createPeerConnection(iceServers, this)
            coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "PeerConnection created")
        } catch (t: Throwable) {
            // A creation failure leaves peerConnection null and is reported on the main executor,
            // never thrown to the caller.
            executeOnMain(coreAV.executor) { onFailure("Failed to create a peerConnection") }
        }
    }

    abstract fun onOffer(sessionDescription: SessionDescription?)
    abstract fun onAnswer(sessionDescription: SessionDescription?)
    abstract fun onCandidate(candidate: Candidate?)
    abstract fun onReadyToConnect(isReadyToConnect: Boolean)
    abstract fun dispose(removeMediaStream: Boolean = true)

    /**
     * Routes the handshake messages ( Answer, Offer and Candidate )
     * @param licodeHandshakeMessage
     */
    fun onHandshakeMessage(licodeHandshakeMessage: LicodeHandshakeMessage) {
        val msg = licodeHandshakeMessage.msg
        // The latest peerSocket is stored before routing so replies built from it target the
        // sender of this message.
        peerSocket = licodeHandshakeMessage.peerSocket
        coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "Received a licodeHandshakeMessage...")
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Received licodeHandshakeMessage for peerSocket= $peerSocket  with content= $msg")
        // Message types other than answer, offer and candidate are ignored silently.
        when (msg) {
            is AnswerHandshakeMessage -> onAnswer(msg.getSessionDescription())
            is OfferHandshakeMessage -> onOffer(msg.getSessionDescription())
            is CandidateHandshakeMessage -> onCandidate(msg.candidate)
        }
    }

    /**
     * The [PeerConnection] got local [Candidate]
     * @param candidate
     */
    open fun sendCandidate(candidate: Candidate) { executeOnMain(coreAV.executor) {
        // Local candidates are tagged with the current peerSocket at send time, not at gathering
        // time.
        statusListener.onHandshakeMessage(this, LicodeHandshakeMessage(stream.streamId, candidate, peerSocket))
    }}

    /**
     * The [PeerConnection] remote descriptions has been set
     */
    override fun onRemoteDescriptionSet(peerConnection: PeerConnection) { /* no-op */ }

    /**
     * The [PeerConnection] got local [SessionDescription]
     * @param sessionDescription
     */
    override fun onSdpReady(peerConnection: PeerConnection, sessionDescription: SessionDescription?) {
        // Events from a stale or replaced connection are dropped so they cannot reach the listener
        // for this stream.
        if (peerConnection != this.peerConnection) return
        statusListener.onHandshakeMessage(this, LicodeHandshakeMessage(stream.streamId, sessionDescription, peerSocket))
    }

    /**
     *  The [MediaStream] negotiation failed
     * @param peerConnection
     * @param reason the reason why the failure happened
     */
    override fun onSdpFailed(peerConnection: PeerConnection, reason: String) {
        // Failures from a connection other than the current one are ignored.
        if (peerConnection != this.peerConnection) return
        onFailure(reason)
    }

    /**
     *
     * @param reason The reason that cause the failure
     */
    open fun onFailure(reason: String) {
        // Subclasses overriding this should still notify the listener, since it is the only
        // failure path out.
        statusListener.onHandshakeFailed(this, reason)
    }
}
