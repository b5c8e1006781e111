package com.privator.core_av.networking.internal.models

/**
 * A new [StreamConfig] for the stream with this id
 */
internal data class StreamUpdate(
    var streamId: String,
    var config: StreamConfig
)
