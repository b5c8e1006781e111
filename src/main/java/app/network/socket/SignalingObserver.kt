/*
 * Declares every room callback that RoomEventDispatcher forwards: the two room lifecycle events
 * here, plus the handshake and stream events from its parent interfaces.
 */
package app.network.socket

import app.connection.observer.ConnectionObserver
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.RoomProperties
import java.util.HashMap

internal interface SignalingObserver : ConnectionObserver, HandshakeObserver, StreamObserver {
    /**
     * Room connected
     */
    fun onRoomConnected(roomProperties: RoomProperties, streams: HashMap<String, Stream>)

    /**
     * Room disconnected
     */
    fun onRoomDisconnected(reason: String)
}
