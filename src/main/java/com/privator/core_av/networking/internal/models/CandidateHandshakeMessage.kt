/*
 * Carries a possibly null Candidate in a handshake message whose type defaults to "candidate".
 */
package com.privator.core_av.networking.internal.models

/**
 * Handshake message to candidate
 */
data class CandidateHandshakeMessage(var candidate: Candidate?) : AbstractHandshakeMessage() {
    override var type: String = "candidate"
}
