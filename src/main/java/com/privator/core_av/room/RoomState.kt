package com.privator.core_av.room

/**
 * The states of a [Room], from join to leave
 */
enum class RoomState {
    /** Not joined yet */
    DISCONNECTED,
    /** Joining */
    CONNECTING,
    /** Joined */
    CONNECTED,
    /** The connection dropped and is being restored */
    RECONNECTING,
    /** Leaving */
    DISPOSING,
    /** Left */
    DISPOSED,
    /** Ended by an error */
    FAILED
}
