/*
 * Wraps an answer SessionDescription as a handshake message, copying its type and SDP text into
 * plain fields and rebuilding an ANSWER description from sdp when none is held.
 */
package com.privator.core_av.networking.internal.models

import org.webrtc.SessionDescription

/**
 * Handshake message to answer
 */
data class AnswerHandshakeMessage(private var sessionDescription: SessionDescription?) : AbstractHandshakeMessage() {
    override var type: String = sessionDescription?.type?.name?.lowercase() ?: "answer"
    var sdp: String? = sessionDescription?.description

    fun getSessionDescription(): SessionDescription {
        return sessionDescription ?: SessionDescription(SessionDescription.Type.ANSWER, sdp)
    }
}
