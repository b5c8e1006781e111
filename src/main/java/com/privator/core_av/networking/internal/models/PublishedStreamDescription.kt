/*
 * Describes one published stream. Its audio, video and data parts are kept as raw JSON, and the
 * hasAudio and hasVideo flags are derived from them. Setting id writes streamId, to and the stored
 * field, so the getter's fallback order returns the new value afterwards.
 */
package com.privator.core_av.networking.internal.models

import com.google.gson.JsonElement

data class PublishedStreamDescription(
    private var to: String? = null,
    private var streamId: String? = null,
    internal var data: JsonElement? = null,
    internal var audio: JsonElement? = null,
    internal var video: JsonElement? = null,
    var attributes: HashMap<String, Any>? = null
) {

    var state: String? = null

    // Prefers streamId, then to, then the stored id.
    var id: String? = null
        get() = when {
            !streamId.isNullOrBlank() -> streamId!!
            !to.isNullOrBlank() -> to!!
            else -> field!!
        }
        internal set(value) {
            streamId = value
            field = value
            to = value
        }

    /**
     * Worked out again on each read. It is true for a JSON true or any JSON object, and false for
     * null, arrays and other primitives; hasVideo applies the same rule to video.
     */
    @Transient
    var hasAudio: Boolean = false
        get() = (audio?.isJsonPrimitive == true && audio?.asBoolean == true) || (audio?.isJsonObject == true)
        private set

    @Transient
    var hasVideo: Boolean = false
        get() = (video?.isJsonPrimitive == true && video?.asBoolean == true) || (video?.isJsonObject == true)
        private set

    var audioMuted: Boolean = false
    var videoMuted: Boolean = false

    var screen: Boolean = false
    var broadcast: Boolean = false

}
