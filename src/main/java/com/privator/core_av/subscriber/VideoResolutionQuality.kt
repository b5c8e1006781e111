package com.privator.core_av.subscriber

/**
 * The resolution layer asked of a subscribed stream
 */
enum class VideoResolutionQuality {
    /** Chosen by the server */
    AUTO
}
