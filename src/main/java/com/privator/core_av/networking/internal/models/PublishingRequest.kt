package com.privator.core_av.networking.internal.models

/**
 * Asks to publish to, or subscribe from, the peer on the other socket (p2p rooms)
 */
internal data class PublishingRequest(
    var streamId: String? = null,
    var peerSocket: String? = null
)
