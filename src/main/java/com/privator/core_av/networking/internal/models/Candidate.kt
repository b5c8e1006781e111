/*
 * Holds one candidate line with its media line index and mid; toString quotes sdpMid but not
 * candidate.
 */
package com.privator.core_av.networking.internal.models

/**
 * Candidate description message
 */
data class Candidate(
    var sdpMLineIndex: Int,
    var sdpMid: String,
    var candidate: String?
) {
    override fun toString(): String {
        return "Candidate(sdpMLineIndex=$sdpMLineIndex, sdpMid='$sdpMid', candidate=$candidate)"
    }
}
