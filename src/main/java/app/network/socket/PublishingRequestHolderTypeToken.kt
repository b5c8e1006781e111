/*
 * Captures the PublishingRequest type as a gson TypeToken subclass.
 */
package app.network.socket

import com.privator.core_av.networking.internal.models.PublishingRequest
import com.google.gson.reflect.TypeToken

internal class PublishingRequestHolderTypeToken: TypeToken<PublishingRequest>()
