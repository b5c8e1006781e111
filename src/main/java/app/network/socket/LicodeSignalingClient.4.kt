package app.network.socket

import app.connection.observer.AbstractSocketClient
import app.connection.observer.ConnectionState
import app.connection.observer.toPublishedStreamDescription
import app.connection.observer.toRoomPublishedStreamDescription
import app.connection.observer.toStream
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StartStreamRequest
import com.privator.core_av.networking.internal.models.StopStreamRequest
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.networking.internal.models.StreamUpdate
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomToken
import com.privator.core_av.room.RoomUser
import org.json.JSONObject

internal class LicodeSignalingClient(val token: RoomToken) :
        AbstractSocketClient<RoomObserver, RoomEventDispatcher>(),
        LicodeClientInterface {

    override var observers: RoomEventDispatcher = ObserverStub()

    private val reconnectionAttempts = 15
    private val path = token.socketPath
    private val query = ""
    /**
     * Construction fails if the token carries no url.
     */
    private val url = token.url!!

    private var properties: RoomProperties? = null

    init {
        // Runs during construction, so listeners attach to whatever socket exists at that moment;
        // a null socket means none are attached.
        registerListeners()
    }

    override fun getReconnectionAttempts() = this.reconnectionAttempts

    override fun getPath() = this.path

    override fun getQuery() = this.query

    override fun getUrl() = this.url

    override fun registerListeners() {
        super.registerListeners()
        socket?.apply {
            on("reconnect", ReconnectListener("reconnect", null, this, this@LicodeSignalingClient))

            // The same event name gets two listeners; both are registered on the socket, so a
            // single connection_failed event reaches both handlers.
            on("connection_failed", SubscribeFailureListener("connection_failed", ::notifyError, this@LicodeSignalingClient))
            on("connection_failed", UnsubscribeFailureListener("connection_failed", ::notifyError, this@LicodeSignalingClient))

            on("onAddStream", PublishedStreamListener("onAddStream", ::notifyError, this@LicodeSignalingClient))
            on("onRemoveStream", PublishedStreamIdListener("onRemoveStream", ::notifyError, this@LicodeSignalingClient))

            on("publish_me", PublishingRequestListener("publish_me", ::notifyError, this@LicodeSignalingClient))
            on("unpublish_me", PublishingListener("unpublish_me", ::notifyError, this@LicodeSignalingClient))
            on("signaling_message_erizo", LicodeHandshakeListener("signaling_message_erizo", ::notifyError, this@LicodeSignalingClient))
            on("signaling_message_peer", LicodeHandshakeCallbackListener("signaling_message_peer", ::notifyError, this@LicodeSignalingClient))

            on("onUpdateStreamConfig", StreamUpdateListener("onUpdateStreamConfig", ::notifyError, this@LicodeSignalingClient))
        }
    }

    override fun connect() {
        // The token is emitted right after the base connect, so the server receives it as the
        // first room-level message on this client.
        super.connect()
        emitToken()
    }

    override fun emitToken() {
        socket?.emitObject("token", token, RoomPropertiesAck("token", token, this))
    }

    override fun handleHandshake(licodeHandshakeMessage: LicodeHandshakeMessage?) {
        // A null message throws here only when the socket exists; with no socket the elvis is
        // never evaluated and the call is a no-op.
        socket?.emitObject("signaling_message", licodeHandshakeMessage ?: throw Throwable("Object to Emit was null"), JSONObject())
    }

    override fun startRecorder(stream: Stream, success: RecordingIdCallback, error: ErrorCallback) {
        socket?.emitObject("startRecorder", StartStreamRequest(stream.streamId), ResponseAck("startRecorder", success, error))
    }

    override fun stopRecording(recordingId: String, success: SuccessCallback, error: ErrorCallback) {
        socket?.emitObject("stopRecorder", StopStreamRequest(recordingId), ResponseAck("stopRecorder", success, error))
    }

    override fun subscribeStream(stream: Stream, success: StringCallback, error: ErrorCallback) {
        socket?.emitObject("startBroadcast", StartStreamRequest(stream.streamId), StringResponseAck("startBroadcast", success, error))
    }

    override fun stopBroadcast(broadcastId: String, success: SuccessCallback, error: ErrorCallback) {
        socket?.emitObject("stopBroadcast", StopStreamRequest(broadcastId), RequestAck("stopBroadcast", success, error))
    }

    override fun joinRoom(roomUser: RoomUser, stream: Stream, roomInfo: RoomInfo, success: StringCallback, error: ErrorCallback) {
        val publishedStreamDescription = toRoomPublishedStreamDescription(roomUser, stream, roomInfo)
        // When no description can be built, the error callback is posted instead of called inline
        // and the function returns without emitting anything.
        socket?.emitObject("publish", publishedStreamDescription ?: run { post { error("Object to Emit was null") }; return }, JSONObject(), CallbackAck("publish", success, error))
    }

    override fun removeStream(stream: Stream) {
        socket?.apply {
            // A stream without an id is silently skipped; no callback or error is raised.
            val streamId = stream.streamId ?: return
            emitObject("unpublish", streamId, ObjectResponseAck("unpublish", streamId))
        }
    }

    override fun muteStream(stream: Stream, muteStreamOption: MuteStreamOption?, success: ObjectCallback, error: ErrorCallback) {
        socket?.apply {
            val publishedStream = toPublishedStreamDescription(stream, muteStreamOption)
            // Same rule as in joinRoom: a null description posts the error and skips the emit, so
            // success is never called in that case.
            emitObject("subscribe", publishedStream ?: run { post { error("Object to Emit was null") }; return }, JSONObject(), ArgResponseAck("subscribe", success, error))
        }
    }

    override fun publishStream(stream: Stream) {
        val streamUpdate = StreamUpdate(stream.streamId, StreamConfig(stream.isAudioMuted, stream.isVideoMuted, stream.isScreenshare))
        socket?.emitObject("streamUpdateConfig", streamUpdate, JSONObject())
    }

    override fun unsubscribeStream(stream: Stream) {
        socket?.apply {
            // As in removeStream, a missing streamId ends the call with no emit and no
            // notification.
            val streamId = stream.streamId ?: return
            emitObject("unsubscribe", streamId, ObjectResponseAck("unsubscribe", streamId))
        }
    }

    override fun addObserver(observer: RoomObserver) {
        observers.addObserver(observer)
    }

    override fun removeObserver(observer: RoomObserver) {
        observers.removeObserver(observer)
    }

    private fun notifyError(reason: String) = observers.onRoomDisconnected(reason)

    private fun updateStreams(streams: ArrayList<PublishedStreamDescription>) {
        // stream updates are applied only while the room is connected
        if (state != ConnectionState.CONNECTED) return
        // onRoomReady is always raised before onRoomConnected on this path, so observers see both
        // callbacks for every accepted stream update.
        observers.onRoomReady()
        // The safe call leaves properties untouched when null, but the next line still asserts
        // non-null, so the null case ends in an exception rather than a skipped update.
        properties?.streams = streams
        // The non-null assertion throws if no room properties have been stored yet; properties is
        // only assigned in handleRoomProperties, so this relies on a previous full properties
        // delivery before any stream update.
        handleRoomProperties(properties!!)
    }

    private fun handleRoomProperties(roomProperties: RoomProperties) {
        // Streams are keyed by streamId, which may be null; descriptions sharing an id (including
        // several null ids) collapse to the last one iterated.
        val streams = HashMap<String?, Stream>()
        // Stored before notifying so that a later updateStreams call can replace just the stream
        // list and replay the whole properties object.
        properties = roomProperties
        roomProperties.streams?.forEach {
            val stream = it.toStream()
            streams.put(stream.streamId, stream)
        }
        observers.onRoomConnected(
                roomProperties,
                streams,
        )
    }
}
