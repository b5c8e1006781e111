package com.privator.core_av.networking.internal.models

import com.privator.core_av.room.RoomType

/**
 * The room as the server describes it in answer to the token, with the streams already published
 */
internal data class RoomProperties(
    var roomId: String? = null,
    var clientId: String? = null,
    var type: RoomType? = null,
    var sessionId: String? = null,
    var iceServers: ArrayList<IceServer>? = null,
    var streams: ArrayList<PublishedStreamDescription>? = null
)
