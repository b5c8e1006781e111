package com.privator.core_av.networking.internal.models

/**
 * Stops the recording or broadcast with this id
 */
internal data class StopStreamRequest(var id: String)
