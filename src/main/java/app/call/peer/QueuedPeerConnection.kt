/*
 * Holds remote ICE candidates in a queue until the peer connection has a remote description, then
 * hands them over. It also turns WebRTC callbacks into handshake events for the status listener.
 * Incoming candidates go through onCandidate, where they are converted, queued and flushed on the
 * core thread. onRemoteDescriptionSet flushes again, so candidates that arrived too early are
 * added at that point. Local candidates, and the end marker sent when gathering completes, leave
 * through sendCandidate. Connection state changes are posted to the main thread, where isReady
 * makes sure started and completed events each fire only on a real change of state.
 */
package app.call.peer

import app.webrtc.listener.PeerConnectionAgentListener
import app.webrtc.util.executeOnMain
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.Candidate
import com.privator.core_av.utils.logging.CoreLogger
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.PeerConnection.IceGatheringState
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.RtpReceiver

abstract class QueuedPeerConnection internal constructor(
    stream: Stream,
    iceServers: List<PeerConnection.IceServer>?,
    peerConnectionStatusListener: PeerConnectionAgentListener
) : BasePeerConnection(stream, iceServers, peerConnectionStatusListener) {
    // remote candidates held back until the remote description is set
    var pendingCandidates: Queue<IceCandidate> =
        ConcurrentLinkedQueue<IceCandidate>()

    /**
     * Does nothing if there is no peer connection or no remote description yet; the candidates
     * stay queued for the next call.
     */
    private fun flushCandidates() {
        val connection = peerConnection ?: return
        if (connection.remoteDescription == null) return
        // Peek before poll ends the loop as soon as the queue is empty.
        while (pendingCandidates.peek() != null) {
            val candidate = pendingCandidates.poll()
            coreAV.logger?.debug(
                CoreLogger.PEER_CONNECTION,
                message = "Adding remote candidate FROM queue to PeerConnection: " + candidate.sdp
            )
            peerConnection?.addIceCandidate(candidate)
        }
    }

    /**
     * Every valid candidate goes into the queue, even when the remote description is already set;
     * in that case the flush right after adds it at once.
     */
    override fun onCandidate(candidate: Candidate?) {
        coreAV.coreThread
            .post(object : Runnable {
                override fun run() {
                    val iceCandidate = candidate.toIceCandidate()
                    if (iceCandidate != null) {
                        val added: Boolean = pendingCandidates.offer(iceCandidate)
                        coreAV.logger?.debug(
                            CoreLogger.PEER_CONNECTION,
                            message = "Offer candidate to queue " + iceCandidate.sdp + ", added: " + added
                        )
                        flushCandidates()
                    } else
                        coreAV.logger?.debug(
                            CoreLogger.PEER_CONNECTION,
                            message = "Discarding remote candidate: $candidate"
                        )
                }
            })
    }

    override fun onRemoteDescriptionSet(peerConnection: PeerConnection) {
        super.onRemoteDescriptionSet(peerConnection)
        // Callbacks from a peer connection other than the current one stop here, after the base
        // class has handled them.
        if (this.peerConnection != peerConnection) return
        coreAV.coreThread
            .post(object : Runnable {
                override fun run() {
                    flushCandidates()
                }
            })
    }

    /**
     * Only clears the queue; the clear is posted to the core thread, like every other queue
     * access.
     */
    override fun dispose(removeMediaStream: Boolean) {
        coreAV.coreThread.post(object : Runnable {
            override fun run() {
                pendingCandidates.clear()
            }
        })
    }

    override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Signaling state change: " + signalingState)
    }

    override fun onRenegotiationNeeded() {
        coreAV.logger?.error(
            CoreLogger.PEER_CONNECTION,
            message = "PeerConnection requested a new renegotiation, should not happen"
        )
    }

    /**
     * A null state is ignored. CONNECTED and CLOSED are guarded by isReady, so the listener sees
     * started once before completed. FAILED resets isReady and reports failure every time.
     */
    override fun onConnectionChange(newState: PeerConnectionState?) {
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "PeerConnection onConnectionChange state = " + newState)
        if (newState == null) return
        when (newState) {
            PeerConnectionState.CONNECTED -> coreAV.mainThread
                .post(object : Runnable {
                    override fun run() {
                        // Repeated CONNECTED events after the first leave the listener uninformed.
                        if (isReady) return
                        isReady = true
                        statusListener.onHandshakeStarted(this@QueuedPeerConnection)
                    }
                })

            PeerConnectionState.CLOSED -> coreAV.mainThread
                .post(object : Runnable {
                    override fun run() {
                        // CLOSED reports completion only if CONNECTED set isReady first.
                        if (!isReady) return
                        isReady = false
                        statusListener.onHandshakeCompleted(this@QueuedPeerConnection)
                    }
                })

            PeerConnectionState.FAILED -> coreAV.mainThread.post(object : Runnable {
                override fun run() {
                    isReady = false
                    statusListener.onHandshakeFailed(this@QueuedPeerConnection, "PeerConnection failed")
                }
            })

            // These states make no listener call.
            PeerConnectionState.DISCONNECTED, PeerConnectionState.NEW, PeerConnectionState.CONNECTING -> {}
        }
    }

    /**
     * A null candidate is sent as the end marker Candidate(0, "end", "end").
     */
    override fun onIceCandidate(iceCandidate: IceCandidate?) {
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Sending iceCandidate: " + iceCandidate?.sdp)
        sendCandidate(iceCandidate.toCandidate())
    }

    override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate?>?) {}
    override fun onIceConnectionChange(iceConnectionState: IceConnectionState?) {
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "PeerConnection state change: " + iceConnectionState)
        when (iceConnectionState) {
            // FAILED is the only ICE state that reports anything; onFailure is run through
            // executeOnMain.
            IceConnectionState.FAILED -> executeOnMain(coreAV.executor) {
                onFailure(
                    "PeerConnection error while exchanging ice candidates"
                )
            }

            IceConnectionState.CHECKING, IceConnectionState.CONNECTED, IceConnectionState.COMPLETED, IceConnectionState.DISCONNECTED, IceConnectionState.CLOSED -> {}
            IceConnectionState.NEW, null -> {}
        }
    }

    override fun onStandardizedIceConnectionChange(newState: IceConnectionState?) {}

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {}

    override fun onDataChannel(dataChannel: DataChannel?) {}

    override fun onIceConnectionReceivingChange(receiving: Boolean) {}

    override fun onIceGatheringChange(iceGathererState: IceGatheringState?) {
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Ice Gathering state change: " + iceGathererState)

        // send the end of candidates message
        if (iceGathererState === IceGatheringState.COMPLETE)
            // Casting null to IceCandidate? picks the nullable-receiver toCandidate, which yields
            // the end-of-candidates marker.
            sendCandidate((null as IceCandidate?).toCandidate())
    }

    override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<MediaStream?>?) {}
}
