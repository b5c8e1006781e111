package com.privator.core_av.room

import com.privator.core_av.BaseUser

/**
 * The user attached to a stream of the room, sent with a publish and read back from the others'
 * stream attributes.
 */
class RoomUser : BaseUser()
