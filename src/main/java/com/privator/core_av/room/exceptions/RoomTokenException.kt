/*
 * Internal Throwable subclass holding only a message string, without a cause.
 */
package com.privator.core_av.room.exceptions

internal class RoomTokenException(message: String) : Throwable(message)
