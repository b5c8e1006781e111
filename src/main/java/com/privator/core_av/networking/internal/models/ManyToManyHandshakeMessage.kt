package com.privator.core_av.networking.internal.models

/**
 * Many to many handshake message
 */
data class ManyToManyHandshakeMessage(override var type: String) : AbstractHandshakeMessage()
