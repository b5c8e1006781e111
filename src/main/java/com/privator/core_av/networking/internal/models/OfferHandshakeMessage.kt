/*
 * Wraps an offer SessionDescription as a handshake message; type is the lowercased enum name, so
 * OFFER gives "offer", and a missing description is rebuilt as OFFER from sdp.
 */
package com.privator.core_av.networking.internal.models

import org.webrtc.SessionDescription

/**
 * Handshake message to offer
 */
data class OfferHandshakeMessage(private var sessionDescription: SessionDescription?) : AbstractHandshakeMessage() {
    override var type: String = sessionDescription?.type?.name?.lowercase() ?: "offer"
    var sdp: String? = sessionDescription?.description

    fun getSessionDescription(): SessionDescription {
        return sessionDescription ?: SessionDescription(SessionDescription.Type.OFFER, sdp)
    }
}
