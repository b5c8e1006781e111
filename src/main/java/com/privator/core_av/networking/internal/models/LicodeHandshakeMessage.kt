/*
 * Envelope pairing a stream id and optional peer socket with one handshake message, built from a
 * session description or from a candidate.
 */
package com.privator.core_av.networking.internal.models

import com.google.gson.annotations.SerializedName
import org.webrtc.SessionDescription

data class LicodeHandshakeMessage(val peerSocket: String? = null) {
    @SerializedName(value = "streamId", alternate = ["peerId"])
    var streamId: String? = null

    @SerializedName(value = "msg", alternate = ["mess"])
    var msg: AbstractHandshakeMessage? = null

    constructor(id: String, sessionDescription: SessionDescription?, peerSocket: String? = null) : this(peerSocket) {
        streamId = id
        // Only a type named OFFER, matched ignoring case, yields an offer message; any other, such
        // as PRANSWER, yields an answer message.
        msg = if (sessionDescription?.type?.name.equals("offer", ignoreCase = true)) {
            OfferHandshakeMessage(sessionDescription!!)
        } else AnswerHandshakeMessage(sessionDescription!!)
    }

    constructor(id: String, candidate: Candidate?, peerSocket: String? = null) : this(peerSocket) {
        streamId = id
        msg = CandidateHandshakeMessage(candidate)
    }
}
