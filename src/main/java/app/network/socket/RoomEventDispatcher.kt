/*
 * Implements every SignalingObserver callback the same way: it posts a block through executeOnMain
 * with coreAV.executor, and that block passes the unchanged arguments to each observer held by
 * ConnectionNotifier. Subclasses call these methods as events arrive. The observer list is read
 * inside the posted block, so the receivers are the observers present when the block runs, not
 * when the event was raised.
 */
package app.network.socket

import app.connection.observer.ConnectionNotifier
import app.webrtc.util.executeOnMain
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StreamConfig
import java.util.HashMap

/**
 * Fans each room event out to every registered observer, always posted to the main thread,
 * so observers may touch UI state directly.
 */
internal abstract class RoomEventDispatcher : ConnectionNotifier<SignalingObserver>(), SignalingObserver {

    /**
     * Both arguments go to every observer as the same objects, so the streams map is shared and a
     * change one observer makes to it is visible to the others.
     */
    override fun onRoomConnected(roomProperties: RoomProperties, streams: HashMap<String, Stream>) {
        executeOnMain(coreAV.executor) { this.observers.forEach { it.onRoomConnected(roomProperties, streams) } }
    }

    override fun onRoomDisconnected(reason: String) {
        executeOnMain(coreAV.executor) { this.observers.forEach { it.onRoomDisconnected(reason) } }
    }

    override fun onStreamAdded(stream: Stream) {
        executeOnMain(coreAV.executor) { this.observers.forEach { it.onStreamAdded(stream) } }
    }

    /**
     * A null streamId is forwarded as is, so observers must accept it, as StreamObserver declares.
     */
    override fun onStreamRemoved(streamId: String?) {
        executeOnMain(coreAV.executor) { this.observers.forEach { it.onStreamRemoved(streamId) } }
    }

    override fun onStreamConfigured(streamId: String, streamConfig: StreamConfig) {
        executeOnMain(coreAV.executor) { this.observers.forEach { it.onStreamConfigured(streamId, streamConfig) } }
    }

    override fun onStreamFailed(streamId: String?) {
        executeOnMain(coreAV.executor) { this.observers.forEach { it.onStreamFailed(streamId) } }
    }

    override fun onRoomReady() {
        executeOnMain(coreAV.executor) { this.observers.forEach { it.onRoomReady() } }
    }

    override fun onStreamSubscribed(streamId: String, peerSocket: String) {
        executeOnMain(coreAV.executor) { this.observers.forEach { it.onStreamSubscribed(streamId, peerSocket) } }
    }

    override fun onStreamUnsubscribed(streamId: String?, peerSocket: String) {
        executeOnMain(coreAV.executor) { this.observers.forEach { it.onStreamUnsubscribed(streamId, peerSocket) } }
    }

    /**
     * Handshake messages come from the HandshakeObserver side of SignalingObserver but follow the
     * same main-thread fan-out as the room and stream events.
     */
    override fun onHandshake(licodeHandshakeMessage: LicodeHandshakeMessage) {
        executeOnMain(coreAV.executor) { this.observers.forEach { it.onHandshake(licodeHandshakeMessage) } }
    }
}
