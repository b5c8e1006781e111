/*
 * Internal Throwable subclass that carries only a message, with no cause.
 */
package com.privator.core_av.room.exceptions

internal class RoomException(message: String) :
    Throwable(message)
