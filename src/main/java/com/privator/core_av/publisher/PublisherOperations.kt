package com.privator.core_av.publisher

import com.privator.core_av.room.RoomInfo

/**
 * What the room does with its publishers
 */
interface PublisherOperations {
    /** Publishes the stream in the room described by [roomInfo] */
    fun publish(roomInfo: RoomInfo): Publisher

    /** Stops publishing */
    fun unpublish()

    /** Releases the publisher */
    fun dispose()
}
