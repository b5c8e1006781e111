/*
 * Handshake message that carries a quality config under the fixed type updatestream.
 */
package com.privator.core_av.networking.internal.models

internal data class QualityHandshakeMessage internal constructor(
    var config: QualityConfig
) : AbstractHandshakeMessage() {
    override var type = "updatestream"
}
