package app.call.peer

import app.webrtc.listener.PeerConnectionAgentListener
import app.webrtc.listener.StreamListener
import app.webrtc.sdp.DefaultSdpNegotiator
import app.webrtc.sdp.SdpNegotiator
import app.webrtc.util.executeOnMain
import com.privator.core_av.Stream
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.utils.logging.InternalStatsLogger
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.StatsObserver
import java.util.UUID

/**
 * Represents a wrapper to a real [PeerConnection]
 *
 * @param stream
 * @param iceServers
 * @param bandwidthThrottlingStrategy
 * @param peerConnectionStreamListener
 * @param peerConnectionStatusListener
 */
internal class StreamPeerConnection(
    stream: Stream,
    iceServers: List<PeerConnection.IceServer>?,
    shouldReceiveAudio: Boolean,
    shouldReceiveVideo: Boolean,
    bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy?,
    peerConnectionStreamListener: StreamListener?,
    peerConnectionStatusListener: PeerConnectionAgentListener) : QueuedPeerConnection(stream, iceServers, peerConnectionStatusListener) {

    /**
     * The peerConnection id
     */
    val id by lazy {UUID.randomUUID().toString()}

    /**
     * The audio/video receiver internal handler
     */
    var handler: SdpNegotiator? = null

    /**
     * Peer connection events listener
     */
    private var streamListener = peerConnectionStreamListener

    /**
     * The agent listener receiving [PeerConnection] events
     */
    override var statusListener = peerConnectionStatusListener

    /**
     * Open the default handshake process initializing the handler behaviour
     * @param shouldReceiveAudio boolean to allow audio reception
     * @param shouldReceiveVideo boolean to allow video reception
     */
    init {
        // The stats command is registered under this id and must be removed in dispose to avoid
        // keeping this instance alive.
        InternalStatsLogger.addCommand(id) { reporter -> peerConnection?.getStats(StatsObserver { reporter(it) }, null) }
        // peerConnection is asserted non-null here; if creation failed in the base init,
        // construction throws at this point.
        handler = DefaultSdpNegotiator(peerConnection!!, createOfferConstraints(shouldReceiveAudio, shouldReceiveVideo), bandwidthThrottlingStrategy, this)
    }

    /**
     * The remote [RtpTransceiver] has been successfully added to this [PeerConnection]
     * @param transceiver
     */
    override fun onTrack(transceiver: RtpTransceiver?) { /* no-op */ }

    /**
     * Signaling is ready to start
     * @param isReadyToConnect Boolean to notify signaling is ready
     */
    override fun onReadyToConnect(isReadyToConnect: Boolean) {
        // A false value never tears anything down; it only skips creating an offer.
        if (isReadyToConnect) handler?.createOffer()
    }

    /**
     * Adds remote [SessionDescription] to this peerConnection
     * @param sessionDescription [SessionDescription]
     */
    override fun onAnswer(sessionDescription: SessionDescription?) {
        // Answers and offers both go to the same remote description setter; the negotiator decides
        // the description type.
        handler?.setRemoteDescription(sessionDescription)
    }

    /**
     * Sets the remote offer [SessionDescription] on this peerConnection
     * @param sessionDescription
     */
    override fun onOffer(sessionDescription: SessionDescription?) {
        handler?.setRemoteDescription(sessionDescription)
    }

    /**
     * The stream is in
     * @param mediaStream the [MediaStream] just added
     */
    override fun onAddStream(mediaStream: MediaStream?) {
        // The media stream is stored before notifying so listeners see it already attached to the
        // stream.
        stream.mediaStream = mediaStream
        executeOnMain(coreAV.executor) { streamListener?.onStreamAdded(stream) }
    }

    /**
     * The stream is out
     * @param mediaStream
     */
    override fun onRemoveStream(mediaStream: MediaStream?) {
        // Removal is logged as an error and notified on the main executor; the stream keeps its
        // mediaStream reference.
        executeOnMain(coreAV.executor) {
            coreAV.logger?.error(CoreLogger.PEER_CONNECTION, message = "MediaStream ${mediaStream} got removed from peerConnection")
            streamListener?.onStreamRemoved(stream)
        }
    }

    /**
     * Adds a [Stream] to the [PeerConnection]
     * @param stream
     * @param peerSocket
     */
    fun addStream(stream: Stream, peerSocket: String?) {
        // Stream and peerSocket are replaced immediately, before the core thread runs the add.
        this.stream = stream
        this.peerSocket = peerSocket
        coreAV.logger?.info(CoreLogger.PUBLISHER, message = "Add stream to peerConnection")
        coreAV.coreThread.post {
            coreAV.logger?.debug(CoreLogger.PUBLISHER, message = "Adding to peerConnection stream =$stream for peerSocket= $peerSocket")
            // A missing media stream aborts the add, but the offer below is still created.
            if (stream.mediaStream == null) {
                coreAV.logger?.error(CoreLogger.PEER_CONNECTION, message = "MediaStream was null stream= $stream")
                return@post
            }
            // Adding a disposed media stream throws, which is reported as a handshake failure
            // instead of propagating.
            try { peerConnection?.addStream(stream.mediaStream) } catch (t: Throwable) {
                coreAV.logger?.error(CoreLogger.PEER_CONNECTION, message = "MediaStream got removed from peerConnection")
                statusListener.onHandshakeFailed(this, "MediaStream has been disposed")
            }
        }
        coreAV.logger?.info(CoreLogger.PUBLISHER, message = "Create offer")
        // The offer is requested right away, possibly before the posted add has run on the core
        // thread.
        onReadyToConnect(true)
    }

    /**
     * Remove the internal listeners and disconnect the peerConnection ensuring no more events will be received
     * @param removeMediaStream
     */
    override fun dispose(removeMediaStream: Boolean) {
        // Listeners and handler are cleared first so events arriving during close find nothing to
        // call.
        super.dispose(removeMediaStream)
        streamListener = null
        handler = null
        InternalStatsLogger.removeCommand(id)
        coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "Disposing peerConnection...")
        // Closing runs on the core thread, matching where peerConnection is otherwise used;
        // peerConnection stays non-null until then.
        coreAV.coreThread.post {
            try {
                peerConnection?.close()
                peerConnection = null
                coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "PeerConnection disposed")
            } catch (t: Throwable) {
                coreAV.logger?.error(CoreLogger.PEER_CONNECTION, message = "PeerConnection failed to dispose ${t.localizedMessage}")
            }
        }
    }
}
