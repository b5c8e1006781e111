/*
 * Converts the app's ICE server and candidate models to and from WebRTC types, and builds the
 * MediaConstraints used for peer connections. Candidate conversion uses an "end" marker in both
 * directions: a null outgoing candidate becomes an end marker, and an incoming end marker becomes
 * null, so it is never added as a real candidate.
 */
package app.call.peer

import com.privator.core_av.networking.internal.models.Candidate
import com.privator.core_av.networking.internal.models.IceServer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

/**
 * A null or blank username builds a server with no credentials; otherwise the username is set and
 * the credential is used as the password.
 */
fun IceServer.toWebRtcIceServer(): PeerConnection.IceServer {
    return if (username.isNullOrBlank())
        PeerConnection.IceServer.builder(this.url)
            .createIceServer()
    else
        PeerConnection.IceServer.builder(this.url)
            .setUsername(this.username)
            .setPassword(this.credential)
            .createIceServer()
}

/**
 * A null list gives an empty list, so callers need no null check.
 */
fun List<IceServer>?.toWebRtcIceServers(): List<PeerConnection.IceServer> {
    if (this == null) {
        return emptyList()
    }
    return this.map { it.toWebRtcIceServer() }
}

/**
 * Returns null for null input, a null or blank candidate string, or the end markers "end" and
 * "a=end", so callers can simply drop the result.
 */
fun Candidate?.toIceCandidate(): IceCandidate? {
    if (this == null) return null
    if (this.candidate.isNullOrBlank()) return null
    return if (this.candidate == "end" || this.candidate == "a=end")
        null
    else IceCandidate(sdpMid, sdpMLineIndex, candidate)
}

/**
 * Outgoing SDP gets an "a=" prefix; a null candidate gives Candidate(0, "end", "end"), which
 * toIceCandidate maps back to null.
 */
fun IceCandidate?.toCandidate(): Candidate {
    return this?.let {
        Candidate(it.sdpMLineIndex, it.sdpMid, "a=${it.sdp}")
    } ?: Candidate(0, "end", "end")
}

fun createDefaultConstraints(): MediaConstraints = MediaConstraints().apply {
    optional.add(MediaConstraints.KeyValuePair("RtpDataChannels", false.toString()))
    optional.add(MediaConstraints.KeyValuePair("EnableDtlsSrtp", true.toString()))
    optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", true.toString()))
}


fun toBooleanString(withAudioProcessing: Boolean = false): String = if (withAudioProcessing) "true" else "false"

fun createMediaConstraints(withAudioProcessing: Boolean = false) =
    MediaConstraints()

/**
 * Each flag is written with toString, so a null flag becomes the string "null".
 */
fun createOfferConstraints(isAudioStreamWanted: Boolean? = false, isVideoStreamWanted: Boolean? = false): MediaConstraints {
    val mediaConstraints = MediaConstraints()
    mediaConstraints.mandatory.add(
        MediaConstraints.KeyValuePair("OfferToReceiveAudio", isAudioStreamWanted.toString()))
    mediaConstraints.mandatory.add(
        MediaConstraints.KeyValuePair("OfferToReceiveVideo", isVideoStreamWanted.toString()))
    return mediaConstraints
}
