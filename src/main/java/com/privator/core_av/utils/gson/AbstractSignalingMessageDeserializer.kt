/*
 * Lets Gson read any handshake message declared as AbstractHandshakeMessage. It peeks at the
 * JSON's "type" field, picks the concrete class, and hands the same element back to the context to
 * fill that class.
 */
package com.privator.core_av.utils.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage
import com.privator.core_av.networking.internal.models.AnswerHandshakeMessage
import com.privator.core_av.networking.internal.models.CandidateHandshakeMessage
import com.privator.core_av.networking.internal.models.ManyToManyHandshakeMessage
import com.privator.core_av.networking.internal.models.OfferHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityHandshakeMessage
import java.lang.reflect.Type

/**
 * Reads a handshake message as the class its "type" names; any other type (the server's status
 * messages) is a [ManyToManyHandshakeMessage]
 */
class AbstractSignalingMessageDeserializer : JsonDeserializer<AbstractHandshakeMessage> {
    /**
     * The match is exact and case-sensitive: {"type":"updatestream"} gives a
     * QualityHandshakeMessage, while "Offer" or a missing field gives a
     * ManyToManyHandshakeMessage. asJsonObject requires the element to be a JSON object.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): AbstractHandshakeMessage =
        context.deserialize(json, when (json.asJsonObject.get("type")?.asString) {
            "offer" -> OfferHandshakeMessage::class.java
            "answer" -> AnswerHandshakeMessage::class.java
            "candidate" -> CandidateHandshakeMessage::class.java
            "updatestream" -> QualityHandshakeMessage::class.java
            else -> ManyToManyHandshakeMessage::class.java
        })
}
