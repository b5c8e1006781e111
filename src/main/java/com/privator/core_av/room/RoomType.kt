package com.privator.core_av.room

/**
 * How the streams of a room travel
 */
enum class RoomType {
    /** Through the media server, which can also record and broadcast */
    ROUTED,
    /** Peer to peer */
    RELAY
}
