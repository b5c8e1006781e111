package com.privator.core_av.room

import app.call.peer.toWebRtcIceServers
import com.privator.core_av.networking.internal.models.IceServer
import org.webrtc.PeerConnection

/**
 * Information about the room to join
 *
 * @param roomType type of room identified by [RoomType]
 * @param roomId of the room
 * @param sessionId of the room
 */
data class RoomInfo internal constructor(val roomType: RoomType, val roomId: String? = null, val sessionId: String? = null) {

    /** The ice servers used by the room */
    var iceServers: List<PeerConnection.IceServer>? = null

    /**
     * This constructor fills the primary fields through this(...), then sets iceServers by
     * converting the networking IceServer models to WebRTC ones.
     */
    internal constructor(peerConnectionIceServers: ArrayList<IceServer>?, roomType: RoomType, roomId: String? = null, sessionId: String? = null) : this(roomType, roomId, sessionId) {
        // The list may be null and is passed as the receiver of the conversion as it stands.
        iceServers = peerConnectionIceServers.toWebRtcIceServers()
    }
}
