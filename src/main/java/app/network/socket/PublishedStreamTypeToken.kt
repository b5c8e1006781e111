/*
 * Captures the PublishedStreamDescription type for gson decoding in PublishedStreamListener.
 */
package app.network.socket

import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.google.gson.reflect.TypeToken

internal class PublishedStreamTypeToken: TypeToken<PublishedStreamDescription>()
