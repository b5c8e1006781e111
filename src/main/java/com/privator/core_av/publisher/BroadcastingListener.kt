package com.privator.core_av.publisher

/**
 * Result of a start or stop of a broadcast
 */
interface BroadcastingListener {
    /** Done: the broadcast id and whether it is now broadcasting */
    fun onSuccess(broadcastId: String, isBroadcasting: Boolean)

    /** Refused or failed */
    fun onError(broadcastId: String?, isBroadcasting: Boolean, exception: BroadcastingException)
}
