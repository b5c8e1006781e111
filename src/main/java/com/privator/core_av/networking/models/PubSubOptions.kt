package com.privator.core_av.networking.models

/**
 * What a publisher sends or a subscriber receives: audio, video and their mute
 */
data class PubSubOptions(
    var withAudio: Boolean = true,
    var withVideo: Boolean = true
) {
    /** The tracks muted from the start, or null to keep the stream's state */
    var muteStream: MuteStreamOption? = null
}
