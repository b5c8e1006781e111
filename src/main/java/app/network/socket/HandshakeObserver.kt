package app.network.socket

import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage

/**
 * Handshake observer for Room connection
 */
internal interface HandshakeObserver {
    /**
     * Handshake message received
     */
    fun onHandshake(licodeHandshakeMessage: LicodeHandshakeMessage)
}
