/*
 * Pairs a resolution quality (spatial layer) with a frame-rate quality (temporal layer).
 */
package com.privator.core_av.networking.internal.models

import com.privator.core_av.subscriber.VideoFpsQuality
import com.privator.core_av.subscriber.VideoResolutionQuality

/**
 * Both layers default to AUTO, so QualityLayer() leaves resolution and frame rate unfixed.
 */
internal data class QualityLayer(
    var spatialLayer: VideoResolutionQuality = VideoResolutionQuality.AUTO,
    var temporalLayer: VideoFpsQuality = VideoFpsQuality.AUTO,
)
