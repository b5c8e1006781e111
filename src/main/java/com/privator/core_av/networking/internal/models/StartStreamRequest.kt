package com.privator.core_av.networking.internal.models

/**
 * Starts a recording or a broadcast of the stream
 */
internal data class StartStreamRequest(var streamId: String)
