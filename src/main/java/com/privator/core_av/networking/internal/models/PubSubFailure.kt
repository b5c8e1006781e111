package com.privator.core_av.networking.internal.models

/**
 * Failure of a stream publish or subscribe
 */
data class PubSubFailure(
    var streamId: String,
    var type: StreamType
)
