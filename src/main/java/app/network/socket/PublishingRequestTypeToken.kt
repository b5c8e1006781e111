/*
 * Captures the PublishingRequest type for gson decoding in PublishingRequestListener.
 */
package app.network.socket

import com.privator.core_av.networking.internal.models.PublishingRequest
import com.google.gson.reflect.TypeToken

internal class PublishingRequestTypeToken: TypeToken<PublishingRequest>()
