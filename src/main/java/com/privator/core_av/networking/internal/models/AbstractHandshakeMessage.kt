package com.privator.core_av.networking.internal.models

/**
 * Base of the messages carried by a [LicodeHandshakeMessage]; the type names the kind of message
 * and picks the class when one is read.
 */
abstract class AbstractHandshakeMessage {
    /**
     * Read as "offer", "answer", "candidate" or "updatestream"; any other value gives a
     * ManyToManyHandshakeMessage.
     */
    abstract var type: String
}
