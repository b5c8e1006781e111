package com.privator.core_av.networking.internal.models

/**
 * The mute and screen state of a published stream
 */
internal data class StreamConfig(
    var audioMuted: Boolean = false,
    var videoMuted: Boolean = false,
    var screen: Boolean = false
)
