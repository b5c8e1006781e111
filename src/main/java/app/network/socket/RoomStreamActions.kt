package app.network.socket

import app.connection.observer.ObservableConnection
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomUser

/**
 * Room socket operations; callers register SignalingObserver instances and events reach them through
 * RoomEventDispatcher.
 */
internal interface RoomStreamActions : ObservableConnection<SignalingObserver, RoomEventDispatcher> {

    /**
     * Each callback pair receives either a result or an error message.
     */
    fun publishStream(user: RoomUser, stream: Stream, roomInfo: RoomInfo, onSuccess: (String) -> Unit, onError: (String) -> Unit)

    fun unpublishStream(stream: Stream)

    fun subscribeStream(stream: Stream, options: MuteStreamOption?, onSuccess: (Any) -> Unit, onError: (String?) -> Unit)

    fun unsubscribeStream(stream: Stream)

    fun sendHandshake(handshakeMessage: LicodeHandshakeMessage?)

    fun updateStreamConfig(stream: Stream)

    /**
     * Unlike unpublishStream and unsubscribeStream, starting a recording reports its outcome (the
     * recording id) through callbacks.
     */
    fun startRecorder(stream: Stream, onSuccess: (String?) -> Unit, onError: (String?) -> Unit)

    fun stopRecording(recordId: String, onSuccess: () -> Unit, onFailed: (String?) -> Unit)

    fun startBroadcast(stream: Stream, onSuccess: (String?) -> Unit, onFailed: (String?) -> Unit)

    fun stopBroadcast(id: String, onSuccess: () -> Unit, onFailed: (String?) -> Unit)
}
