package com.privator.core_av.networking.internal.models

/**
 * A STUN or TURN server of the room; username and credential only for the servers that need them
 */
data class IceServer(
    var url: String,
    var username: String? = null,
    var credential: String? = null
)
