/*
 * Wraps one quality layer as the config sent in a quality handshake message.
 */
package com.privator.core_av.networking.internal.models

internal data class QualityConfig(
    var qualityLayer: QualityLayer,
)
