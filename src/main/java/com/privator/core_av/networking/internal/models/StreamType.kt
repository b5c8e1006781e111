package com.privator.core_av.networking.internal.models

import com.google.gson.annotations.SerializedName

/**
 * Whether a failed stream was being published or subscribed
 */
enum class StreamType {
    /**
     * Gson reads and writes these lowercase names, not PUBLISH or SUBSCRIBE.
     */
    @SerializedName("publish") PUBLISH,
    @SerializedName("subscribe") SUBSCRIBE
}
