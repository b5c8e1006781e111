package com.privator.core_av.utils.gson

import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage
import java.lang.reflect.Type

/**
 * Writes a handshake message as its own class, so its "type" and fields (sdp, candidate,
 * config...) go out
 */
class AbstractSignalingMessageSerializer : JsonSerializer<AbstractHandshakeMessage> {
    /**
     * Passing the runtime class writes the subclass's fields. Passing typeOfSrc would route back
     * into this serializer.
     */
    override fun serialize(src: AbstractHandshakeMessage, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        context.serialize(src, src.javaClass)
}
