package com.privator.core_av.subscriber

/**
 * The frame rate layer asked of a subscribed stream
 */
enum class VideoFpsQuality {
    /** Chosen by the server */
    AUTO
}
