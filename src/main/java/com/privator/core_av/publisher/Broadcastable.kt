package com.privator.core_av.publisher

/**
 * A stream that the server can broadcast (ROUTED rooms)
 */
interface Broadcastable {
    /** The id of the current broadcast */
    val broadcastId: String?

    /** Whether a broadcast is running */
    val isBroadcasting: Boolean

    /** Starts a broadcast; [listener] gets its id */
    fun startBroadcast(listener: BroadcastingListener)

    /** Stops the current broadcast */
    fun stopBroadcast(listener: BroadcastingListener)
}
