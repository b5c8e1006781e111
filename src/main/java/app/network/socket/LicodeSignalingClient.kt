/*
 * Connects a client to a video room over a Socket.IO socket, sends room actions as events, and
 * turns the server's replies and pushed events into observer calls or caller callbacks. connect
 * sends the room token, and the reply's RoomProperties are stored in properties and handed to
 * observers as a map of streams keyed by id. Publish, subscribe, recorder, broadcast and handshake
 * requests are each emitted with an acknowledgement object that has a timeout; that object parses
 * the reply and either posts the caller's callbacks through runOnMainThread or reports to the
 * observer dispatcher. Server-pushed events reach Emitter.Listener classes that are registered
 * once, at construction. Each listener logs the event, parses it with Gson and forwards it to
 * observers. On reconnect, the stored properties supply the clientId that is sent again, and the
 * reply refreshes the stream list, so the token reply must have arrived first.
 */
package app.network.socket

import app.connection.observer.AbstractSocketClient
import app.connection.observer.ConnectionState
import app.connection.observer.emitObject
import app.connection.observer.logEventError
import app.connection.observer.toPublishedStreamDescription
import app.connection.observer.toRoomPublishedStreamDescription
import app.connection.observer.toStream
import com.google.gson.reflect.TypeToken
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.PubSubFailure
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.networking.internal.models.PublishingRequest
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StartStreamRequest
import com.privator.core_av.networking.internal.models.StopStreamRequest
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.networking.internal.models.StreamUpdate
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomToken
import com.privator.core_av.room.RoomUser
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject

/**
 * The Licode signaling client
 */
internal class LicodeSignalingClient(val token: RoomToken) :
        AbstractSocketClient<SignalingObserver, RoomEventDispatcher>(),
        RoomStreamActions {

    /**
     * Starts as an ObserverStub, a RoomEventDispatcher with no overrides of its own. addObserver
     * and removeObserver work on whichever dispatcher is held here, so assigning a new one drops
     * the observers registered on the old one.
     */
    override var observers: RoomEventDispatcher = ObserverStub()

    private val reconnectionAttempts = 15
    private val path = token.socketPath
    private val query = ""
    /**
     * The url is read with !!, so building the client from a token whose url is null throws a
     * NullPointerException during construction.
     */
    private val url = token.url!!

    /**
     * Holds the latest room properties. It stays null until handleRoomProperties first runs, and
     * ReconnectListener sends nothing while it is null.
     */
    private var properties: RoomProperties? = null

    /**
     * Kotlin runs initializers in declaration order, so this runs after the fields above but
     * before privator further down is set. Listeners are attached only if getSocket() already
     * returns a socket at this point.
     */
    init {
        registerListeners()
    }

    override fun getReconnectionAttempts() = this.reconnectionAttempts

    override fun getPath() = this.path

    override fun getQuery() = this.query

    override fun getUrl() = this.url

    /**
     * The base listeners are registered first, then this client's server events. Listeners given
     * ::notifyError turn their own parse failures into onRoomDisconnected with the generic
     * conversion message.
     */
    override fun registerListeners() {
        super.registerListeners()
        getSocket()?.apply {
            // The reconnect listener gets a null onError, so its parse failures are only logged
            // and are not reported to observers.
            on("reconnect", ReconnectListener("reconnect", null, this))

            // Both failure listeners are attached to connection_failed, so each such event is
            // parsed by both and each can call onStreamFailed.
            on("connection_failed", SubscribeFailureListener("connection_failed", ::notifyError))
            on("connection_failed", UnsubscribeFailureListener("connection_failed", ::notifyError))

            on("onAddStream", PublishedStreamListener("onAddStream", ::notifyError, this@LicodeSignalingClient))
            on("onRemoveStream", PublishedStreamIdListener("onRemoveStream", ::notifyError, this@LicodeSignalingClient))

            on("publish_me", PublishingRequestListener("publish_me", ::notifyError, this@LicodeSignalingClient))
            on("unpublish_me", UnpublishingRequestListener("unpublish_me", ::notifyError, this@LicodeSignalingClient))
            on("signaling_message_erizo", LicodeHandshakeListener("signaling_message_erizo", ::notifyError, this@LicodeSignalingClient))
            on("signaling_message_peer", PeerHandshakeListener("signaling_message_peer", ::notifyError, this@LicodeSignalingClient))

            on("onUpdateStreamConfig", StreamUpdateListener("onUpdateStreamConfig", ::notifyError))
        }
    }

    /**
     * The token is emitted after super.connect(), so the request goes out on the socket the base
     * class has just set up. The reply is handled by RoomPropertiesAck.
     */
    override fun connect() {
        super.connect()
        emitToken()
    }

    /**
     * Sends the room token with a RoomPropertiesAck that waits 60000 ms. A good reply becomes the
     * stored properties and an onRoomConnected call; any failure becomes onRoomDisconnected
     * through notifyError. Nothing is sent while getSocket() is null.
     */
    fun emitToken() {
        getSocket()?.emitObject("token", token, RoomPropertiesAck(getCoreAV(), "token", token, 60000L, this))
    }

    /**
     * No acknowledgement is awaited. A null message throws to the caller only when a socket
     * exists, because the argument after ?. is evaluated only for a non-null receiver.
     */
    override fun sendHandshake(licodeHandshakeMessage: LicodeHandshakeMessage?) {
        getSocket()?.emitObject("signaling_message", licodeHandshakeMessage ?: throw Throwable("Object to Emit was null"), JSONObject())
    }

    /**
     * ArgResponseAck treats exactly one non-null reply argument as success and passes its text,
     * parsed as a String, to onSuccess. Any other reply, a timeout included, reaches onError.
     */
    override fun startRecorder(stream: Stream, onSuccess: (String?) -> Unit, onError: (String?) -> Unit) {
        getSocket()?.emitObject("startRecorder", StartStreamRequest(stream.streamId), ArgResponseAck(getCoreAV(), "startRecorder", stream.streamId, 60000L, this, onSuccess, onError))
    }

    /**
     * The recording id goes out in a StopStreamRequest under stopRecorder, with a ResponseAck that
     * waits 60000 ms.
     */
    override fun stopRecording(recordingId: String, onSuccess: () -> Unit, onFailed: (String?) -> Unit) {
        getSocket()?.emitObject("stopRecorder", StopStreamRequest(recordingId), ResponseAck(getCoreAV(), "stopRecorder", recordingId, 60000L, this, onSuccess, this, onFailed))
    }

    /**
     * StringResponseAck expects the reply as a first argument of false or null followed by the
     * payload. For example, false followed by a JSON string gives onSuccess with that string, and
     * true followed by a message gives onFailed with the message.
     */
    override fun startBroadcast(stream: Stream, onSuccess: (String?) -> Unit, onFailed: (String?) -> Unit) {
        getSocket()?.emitObject("startBroadcast", StartStreamRequest(stream.streamId), StringResponseAck(getCoreAV(), "startBroadcast", stream.streamId, 60000L, this, onSuccess, onFailed))
    }

    /**
     * RequestAck counts a single non-null reply argument as success and calls onSuccess with no
     * value. A reply of two or more arguments fails, and the second argument, if it is a String,
     * becomes the onFailed message.
     */
    override fun stopBroadcast(broadcastId: String, onSuccess: () -> Unit, onFailed: (String?) -> Unit) {
        getSocket()?.emitObject("stopBroadcast", StopStreamRequest(broadcastId), RequestAck(getCoreAV(), "stopBroadcast", broadcastId, 60000L, onSuccess, this, onFailed))
    }

    override fun publishStream(roomUser: RoomUser, stream: Stream, roomInfo: RoomInfo, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        val publishedStreamDescription = toRoomPublishedStreamDescription(roomUser, stream, roomInfo)
        // If no description can be built, onError receives "Object to Emit was null" and nothing
        // is sent. When getSocket() is null, the whole argument list is skipped, so neither
        // callback runs. CallbackAck passes a non-null first reply argument, parsed as a String,
        // to onSuccess.
        getSocket()?.emitObject("publish", publishedStreamDescription ?: run { runOnMainThread { onError("Object to Emit was null") }; return }, JSONObject(), CallbackAck(getCoreAV(), "publish", 60000L, this, onSuccess, onError))
    }

    override fun unpublishStream(stream: Stream) {
        getSocket()?.apply {
            // A null stream id ends the call with nothing emitted and no one notified.
            val streamId = stream.streamId ?: return
            // Inside apply, this is the Socket, so the client is passed as
            // this@LicodeSignalingClient. Both callbacks of the ObjectResponseAck are empty, so
            // the caller learns nothing of the outcome.
            emitObject("unpublish", streamId, ObjectResponseAck(getCoreAV(), "unpublish", 60000L, this@LicodeSignalingClient, {}, this@LicodeSignalingClient, {}))
        }
    }

    override fun subscribeStream(stream: Stream, muteStreamOption: MuteStreamOption?, onSuccess: (Any) -> Unit, onError: (String?) -> Unit) {
        getSocket()?.apply {
            // The mute option is written into the description sent with subscribe. ArgResponseAck
            // also logs that description as its data when the request fails.
            val publishedStream = stream.toPublishedStreamDescription(muteStreamOption)
            // Same rule as in publishStream: a null description posts the error and skips the emit, so
            // success is never called in that case.
            emitObject("subscribe", publishedStream ?: run { runOnMainThread { onError("Object to Emit was null") }; return }, JSONObject(), ArgResponseAck(getCoreAV(), "subscribe", publishedStream, 60000L, this@LicodeSignalingClient, onSuccess, onError))
        }
    }

    override fun updateStreamConfig(stream: Stream) {
        // The config carries the stream's current audio mute, video mute and screenshare flags.
        // The emit has no acknowledgement, so a rejected update is not reported here.
        val streamUpdate = StreamUpdate(stream.streamId, StreamConfig(stream.isAudioMuted, stream.isVideoMuted, stream.isScreenshare))
        getSocket()?.emitObject("streamUpdateConfig", streamUpdate, JSONObject())
    }

    override fun unsubscribeStream(stream: Stream) {
        getSocket()?.apply {
            // As in unpublishStream, a missing streamId ends the call with no emit and no
            // notification.
            val streamId = stream.streamId ?: return
            emitObject("unsubscribe", streamId, ObjectResponseAck(getCoreAV(), "unsubscribe", 60000L, this@LicodeSignalingClient, {}, this@LicodeSignalingClient, {}))
        }
    }

    override fun addObserver(observer: SignalingObserver) {
        observers.addObserver(observer)
    }

    override fun removeObserver(observer: SignalingObserver) {
        observers.removeObserver(observer)
    }

    /**
     * Errors from the token and reconnect acknowledgements, and parse failures in listeners given
     * ::notifyError, end here. Observers see each of them as a room disconnect, with reason as its
     * text.
     */
    private fun notifyError(reason: String) = observers.onRoomDisconnected(reason)

    /**
     * Receives the stream list from the reply to a reconnected emit.
     */
    private fun updateStreams(streams: ArrayList<PublishedStreamDescription>) {
        // stream updates are applied only while the room is connected
        if (state != ConnectionState.CONNECTED) return
        // Observers get onRoomReady first, then onRoomConnected through handleRoomProperties with
        // the new list. If no properties are stored, ?. skips the assignment and !! throws; when
        // called from PublishedStreamsAck, its catch turns that into notifyError.
        observers.onRoomReady()
        properties?.streams = streams
        handleRoomProperties(properties!!)
    }

    /**
     * The properties are stored before observers are notified, so that a later reconnect can read
     * clientId and updateStreams can replace the stream list. Example: descriptions with ids a, b
     * and a give a map of two entries.
     */
    private fun handleRoomProperties(roomProperties: RoomProperties) {
        // Streams are keyed by streamId; descriptions sharing an id collapse to the last one
        // iterated.
        val streams = HashMap<String, Stream>()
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

    /**
     * Reads the first argument, or the whole argument array when the first is not a JSONObject, as
     * a PubSubFailure. An empty argument list or a parse error reaches onError, which is
     * notifyError for the registered instance.
     */
    private inner class UnsubscribeFailureListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?
    ) : Emitter.Listener {

        override fun call(vararg args: Any?) {
            try {
                // The event name and raw arguments are logged before any check, so rejected events
                // are logged too. If instance is null, the cast throws and the catch reports it
                // through onError.
                with(PrivatorCoreAV.instance as PrivatorCoreAV) {
                    networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                    networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))
                }
                if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
                val pubSubFailure = PrivatorCoreAV.instance!!.gson
                    .fromJson<PubSubFailure>(
                        if (args[0] is JSONObject) args[0].toString() else PrivatorCoreAV.instance!!.gson.toJson(args),
                        object : TypeToken<PubSubFailure>() {}.type
                    )
                // A failed unsubscribe is reported to observers as a failure of the named stream.
                observers.onStreamFailed(pubSubFailure.streamId)
            } catch (error: Throwable) {
                logEventError(eventName, error, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * Attaches an UnsubscribeFailureListener to this socket for eventName; onError defaults to a
     * no-op.
     */
    private fun Socket.onUnsubscribeFailure(eventName: String, onError: ((String) -> Unit) = {}) = on(eventName, UnsubscribeFailureListener(eventName, onError))

    /**
     * Parses the same connection_failed event as UnsubscribeFailureListener, on its own.
     */
    private inner class SubscribeFailureListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?
    ) : Emitter.Listener {

        override fun call(vararg args: Any?) {
            try {
                with(PrivatorCoreAV.instance as PrivatorCoreAV) {
                    networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                    networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))
                }
                if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
                // Same parsing as the unsubscribe path; a subscribe failure also ends in
                // onStreamFailed for its stream id.
                PrivatorCoreAV.instance!!.gson
                    .fromJson<PubSubFailure>(
                        if (args[0] is JSONObject) args[0].toString() else PrivatorCoreAV.instance!!.gson.toJson(args),
                        object : TypeToken<PubSubFailure>() {}.type
                    ).let { observers.onStreamFailed(it.streamId) }
            } catch (error: Throwable) {
                logEventError(eventName, error, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * Attaches a SubscribeFailureListener for eventName; onError defaults to a no-op.
     */
    private fun Socket.onSubscribeFailure(eventName: String, onError: ((String) -> Unit) = {}) = on(eventName, SubscribeFailureListener(eventName, onError))

    /**
     * Handles onUpdateStreamConfig by parsing a StreamUpdate and passing its streamId and config
     * to onStreamConfigured. A parse failure becomes notifyError through onError.
     */
    private inner class StreamUpdateListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?
    ) : Emitter.Listener {

        override fun call(vararg args: Any?) {
            try {
                with(PrivatorCoreAV.instance as PrivatorCoreAV) {
                    networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                    networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))
                }
                if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
                PrivatorCoreAV.instance!!.gson.fromJson<StreamUpdate>(
                    if (args[0] is JSONObject) args[0].toString() else PrivatorCoreAV.instance!!.gson.toJson(args),
                    object : TypeToken<StreamUpdate>() {}.type
                ).let { observers.onStreamConfigured(it.streamId, it.config) }
            } catch (error: Throwable) {
                logEventError(eventName, error, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * Attaches a StreamUpdateListener for eventName; onError defaults to a no-op.
     */
    private fun Socket.onStreamUpdate(eventName: String, onError: ((String) -> Unit) = {}) = on(eventName, StreamUpdateListener(eventName, onError))

    /**
     * Handles the reply to the reconnected emit. Example: null followed by a JSON array of two
     * descriptions gives a list of two for updateStreams, and true followed by a message reaches
     * notifyError with that message. A reply of false alone has no second argument, so reading
     * args[1] throws and also ends in notifyError.
     */
    private inner class PublishedStreamsAck(
        private val eventName: String,
        private val payload: Any?,
        timeout: Long,
        private val errorClient: LicodeSignalingClient = this@LicodeSignalingClient
    ) : AckWithTimeOut(timeout) {

        override fun call(vararg args: Any) {
            // Each acknowledgement class here starts with this check and does nothing more when
            // settle() returns false.
            if (!settle()) return
            try {
                // A NoAck first argument is treated as a timeout and reported with the timeout
                // message.
                if (args.firstOrNull() is NoAck) throw Exception("Server response timed out!!")
                else if (args.isEmpty() || (args.size == 1 && args[0] == null)) throw Throwable("response is null!!")
                // the server reports success with a false or null first argument
                else when (args[0] == false || args[0] == null) {
                    // The logger call is safe-called but let is not, so the parse below runs even
                    // when networkLogger is null.
                    true -> (PrivatorCoreAV.instance as PrivatorCoreAV).networkLogger?.onMessageReceived("com.privator.core_av", PrivatorCoreAV.instance!!.gson.toJson(args))
                        .let {
                            PrivatorCoreAV.instance!!.gson
                                .fromJson<ArrayList<PublishedStreamDescription>>(
                                    args[1].toString(),
                                    object : TypeToken<ArrayList<PublishedStreamDescription>>() {}.type
                                )
                        }
                        .let { updateStreams(it) }
                    else -> throw Throwable(args[1] as? String)
                }
            } catch (error: Throwable) {
                logEventError(eventName, error, payload, args)
                // Errors go to errorClient, which defaults to the enclosing client and is also
                // passed explicitly by ReconnectListener.
                errorClient.notifyError(error.message ?: "Failed to convert response from server")
            }
        }
    }

    private inner class RequestAck(
        private val coreAV: PrivatorCoreAV,
        private val eventName: String,
        private val payload: Any?,
        timeout: Long,
        private val onSuccess: () -> Unit,
        private val client: LicodeSignalingClient,
        private val onFailure: (String) -> Unit
    ) : AckWithTimeOut(timeout) {

        override fun call(vararg args: Any) {
            if (!settle()) return
            try {
                if (args.firstOrNull() is NoAck) throw Exception("Server response timed out!!")
                else if (args.isEmpty() || (args.size == 1 && args[0] == null)) throw Throwable("response is null!!")
                else if (args.size == 1 && args[0] != null) {
                    coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                    // The first argument must parse as JSON before onSuccess runs; a parse error
                    // is caught and delivered to onFailure.
                    coreAV.gson.fromJson<Any>(args[0].toString(), object : TypeToken<Any>() {}.type)
                    // Both outcomes go through client.runOnMainThread, so onSuccess and onFailure
                    // run on the main thread, not on the socket callback thread.
                    client.runOnMainThread { onSuccess() }
                } else throw Throwable(args[1] as? String)
            } catch (error: Throwable) {
                logEventError(eventName, error, payload, args)
                val message = error.message ?: "Failed to convert response from server"
                // The message is computed before posting, so the lambda captures a fixed String
                // and not the Throwable.
                client.runOnMainThread { onFailure(message) }
            }
        }
    }

    /**
     * Once properties exist, it sends the stored clientId again as reconnected and lets
     * PublishedStreamsAck refresh the stream list. A null clientId is reported as a room
     * disconnect instead. Before any properties have arrived, the event is only logged.
     */
    private inner class ReconnectListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?,
        private val socket: Socket
    ) : Emitter.Listener {

        override fun call(vararg args: Any?) {
            try {
                with(PrivatorCoreAV.instance as PrivatorCoreAV) {
                    networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                    networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))
                }
                // The arguments must parse with Gson before anything is sent. A parse error goes
                // to the catch, where the registered instance has no onError, so it is only
                // logged.
                convertToPayload(args, object : TypeToken<Any>() {})
                    .let {
                        properties?.let { roomProperties ->
                            when (val clientId = roomProperties.clientId) {
                                null -> notifyError("Object to Emit was null")
                                else -> with(PrivatorCoreAV.instance as PrivatorCoreAV) {
                                    networkLogger?.onMessageSent("com.privator.core_av", "reconnected")
                                    networkLogger?.onMessageSent("com.privator.core_av", clientId.toString())
                                    // Emits on the socket captured at registration rather than
                                    // calling getSocket() again, with a PublishedStreamsAck that
                                    // waits 60000 ms.
                                    socket.emit(
                                        "reconnected",
                                        clientId,
                                        PublishedStreamsAck("reconnected", clientId, 60000L, this@LicodeSignalingClient)
                                    )
                                }
                            }
                        }
                    }
            } catch (error: Throwable) {
                logEventError(eventName, error, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    private fun Socket.onReconnectSuccess(eventName: String, onError: ((String) -> Unit) = {}) = on(eventName, ReconnectListener(eventName, onError, this))

    /**
     * Parses an event's arguments as T: a JSONObject from its own text, anything else as the whole
     * argument array.
     */
    private fun <T> convertToPayload(args: Array<out Any?>, typeToken: TypeToken<T>): T = getCoreAV().gson
        .fromJson(if (args.firstOrNull() is JSONObject) args[0].toString() else getCoreAV().gson.toJson(args), typeToken.type)

    fun onReconnect() = Unit

    /**
     * Sends the raw message under publish with a PublishingAck that waits 10000 ms. That ack only
     * logs, so the result never reaches a caller.
     */
    fun onPublish(message: String, onError: ((String) -> Unit)?) {
        getSocket()?.emit("publish", message, PublishingAck(privator, "publish", message, 10000L))
    }

    val clientType: String = "web"

    fun onCloseSocket(disconnectedId: String?) = Unit

    val shouldCloseSocketOnDisconnect: Boolean = true
    /**
     * Cast once at construction; PrivatorCoreAV.instance must already be set when this client is
     * built.
     */
    private val privator: PrivatorCoreAV = (PrivatorCoreAV.instance as PrivatorCoreAV)

    /**
     * Handles unpublish_me by parsing a PublishingRequest and calling onStreamUnsubscribed with
     * its streamId and peerSocket. A null in either field throws at !!, and the catch turns it
     * into onError, which is notifyError for the registered instance.
     */
    class UnpublishingRequestListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?,
        private val client: LicodeSignalingClient
    ) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                if (args.isNullOrEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
                val value: String = if (args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)
                val response: PublishingRequest = coreAV.gson.fromJson<PublishingRequest>(value, object : TypeToken<PublishingRequest>() {}.type)
                client.observers.onStreamUnsubscribed(response.streamId!!, response.peerSocket!!)
            } catch (e: Throwable) {
                logEventError(eventName, e, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * Reply rules: an empty reply or a single null is only logged. If the first argument is
     * success, the second is parsed as JSON; if it is true, the first is parsed. Anything else
     * throws the second argument as the message. Every outcome ends in logging, and no callback or
     * observer is told.
     */
    class PublishingAck(
        private val av: PrivatorCoreAV,
        private val eventName: String,
        private val eventData: Any?,
        timeout: Long
    ) : AckWithTimeOut(timeout) {
        override fun call(vararg args: Any?) {
            if (!settle()) return
            try {
                if (args.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                }

                // An empty acknowledgement is only logged
                if (args.isNullOrEmpty() || (args.size == 1 && args[0] == null)) {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                } else if (args[0] == "success") {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                    av.gson.fromJson(args[1].toString(), Any::class.java)
                } else if (args[0] == true) {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                    av.gson.fromJson(args[0].toString(), Any::class.java)
                } else {
                    throw Throwable(args[1] as? String)
                }
            } catch (e: Throwable) {
                logEventError(eventName, e, eventData, args)
                e.message
            }
        }
    }

    /**
     * Handles signaling_message_erizo by parsing a LicodeHandshakeMessage and passing it to
     * onHandshake. Parse failures become notifyError through onError.
     */
    class LicodeHandshakeListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?,
        private val client: LicodeSignalingClient
    ) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                if (args.isNullOrEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
                // The payload is chosen the same way as in UnpublishingRequestListener.
                val value: String = if (args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)
                val response: LicodeHandshakeMessage = coreAV.gson.fromJson<LicodeHandshakeMessage>(value, object : TypeToken<LicodeHandshakeMessage>() {}.type)
                client.observers.onHandshake(response)
            } catch (e: Throwable) {
                logEventError(eventName, e, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * Applies the same reply rules as PublishingAck, and likewise tells no caller of the outcome.
     */
    class LicodeHandshakeAck(
        private val av: PrivatorCoreAV,
        private val eventName: String,
        private val eventData: Any?,
        timeout: Long
    ) : AckWithTimeOut(timeout) {
        override fun call(vararg args: Any?) {
            if (!settle()) return
            try {
                if (args.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                }

                // An empty acknowledgement is only logged
                if (args.isNullOrEmpty() || (args.size == 1 && args[0] == null)) {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                } else if (args[0] == "success") {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                    av.gson.fromJson(args[1].toString(), Any::class.java)
                } else if (args[0] == true) {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                    av.gson.fromJson(args[0].toString(), Any::class.java)
                } else {
                    throw Throwable(args[1] as? String)
                }
            } catch (e: Throwable) {
                logEventError(eventName, e, eventData, args)
                e.message
            }
        }
    }

    /**
     * Registered on signaling_message_peer. Both handshake events reach observers through the same
     * onHandshake call, so the callback alone does not show which event a message came from.
     */
    class PeerHandshakeListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?,
        private val client: LicodeSignalingClient
    ) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                if (args.isNullOrEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")

                // This class does the same work as LicodeHandshakeListener, for the messages of a
                // peer.
                val value: String = if (args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)
                val response: LicodeHandshakeMessage = coreAV.gson.fromJson<LicodeHandshakeMessage>(value, object : TypeToken<LicodeHandshakeMessage>() {}.type)
                client.observers.onHandshake(response)
            } catch (e: Throwable) {
                logEventError(eventName, e, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    class ObserverStub : RoomEventDispatcher()

    /**
     * Used by publishStream. Success needs a non-null first argument, whose text is parsed as a
     * String and given to onSuccess. Both outcomes are posted through runOnMainThread.
     */
    class CallbackAck(
        private val av: PrivatorCoreAV,
        private val eventName: String,
        timeout: Long,
        private val client: LicodeSignalingClient,
        private val onSuccess: (String) -> Unit,
        private val onError: (String) -> Unit
    ) : AckWithTimeOut(timeout) {

        /**
         * A Function0 wrapper that lets runOnMainThread call the ack's private onSuccess with a
         * response fixed when the wrapper is made.
         */
        class SuccessInvoker(private val response: String, private val ack: CallbackAck) : Function0<Unit> {
            override fun invoke() {
                this.runSuccess()
            }

            internal fun runSuccess() {
                ack.onSuccess.invoke(response)
            }
        }

        /**
         * Does the same as SuccessInvoker, for onError and a fixed message.
         */
        class ErrorInvoker(private val message: String, private val ack: CallbackAck) : Function0<Unit> {
            override fun invoke() {
                this.runError()
            }

            internal fun runError() {
                ack.onError.invoke(message)
            }
        }

        override fun call(vararg args: Any?) {
            if (!settle()) return
            try {
                if (args.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                }
                if (args.isNullOrEmpty() || (args.size == 1 && args[0] == null))
                    throw Throwable("response is null!!")
                // After the checks above, a null first element means the reply has at least two
                // arguments, so args[1] exists in the else branch.
                if (args[0] != null) {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                    client.runOnMainThread(SuccessInvoker(av.gson.fromJson(args[0].toString(), String::class.java), this))
                } else {
                    throw Throwable(args[1] as? String)
                }
            } catch (e: Throwable) {
                logEventError(eventName, e, null, args)
                client.runOnMainThread(ErrorInvoker(e.message ?: "Failed to convert response from server", this))
            }
        }
    }

    inner class StringResponseAck(
            private val coreAV: PrivatorCoreAV,
            private val eventName: String,
            private val data: Any,
            timeout: Long,
            val signalingClient: LicodeSignalingClient,
            val onSuccess: (String) -> Unit,
            val onError: (String) -> Unit
    ) : AckWithTimeOut(timeout) {

        override fun call(vararg args: Any?) {
            if (!settle()) return
            try {
                val response: String =
                        when {
                            args.firstOrNull() is NoAck ->
                                throw Exception("Server response timed out!!")
                            args.isEmpty() || (args.size == 1 && args[0] === null) ->
                                throw Throwable("response is null!!")
                            // a false or missing error flag means the payload follows in the second argument
                            args[0] == false || args[0] === null -> {
                                val networkLogger = coreAV.networkLogger
                                networkLogger?.onMessageReceived(
                                        "com.privator.core_av",
                                        coreAV.gson.toJson(args)
                                )
                                coreAV.gson.fromJson<String>(args[1].toString(), object : TypeToken<String>() {}.type)
                            }
                            else ->
                                throw Throwable(args[1] as? String)
                        }

                // onSuccess is posted only after the when yields a value, so a timeout, an empty
                // reply or a parse error skips it and reaches onError.
                signalingClient.runOnMainThread { onSuccess.invoke(response) }
            } catch (e: Throwable) {
                logEventError(eventName, e, data, args)

                signalingClient.runOnMainThread { onError(e.message ?: "Failed to convert response from server") }
            }
        }
    }

    /**
     * Handles the reply to the token emit. Example: success followed by the properties JSON parses
     * args[1] into RoomProperties, while true parses the text of the first argument instead. Any
     * other first value throws the second argument as the message. The result goes to
     * handleRoomProperties and errors go to notifyError; no caller callback is involved.
     */
    internal class RoomPropertiesAck(
            private val coreAV: PrivatorCoreAV,
            private val eventName: String,
            private val data: Any,
            timeout: Long,
            val signalingClient: LicodeSignalingClient
    ) : AckWithTimeOut(timeout) {

        override fun call(vararg args: Any?) {
            if (!settle()) return
            try {
                val roomProperties =
                        when {
                            args.firstOrNull() is NoAck ->
                                throw Exception("Server response timed out!!")
                            args.isEmpty() || (args.size == 1 && args[0] === null) ->
                                throw Throwable("response is null!!")
                            args[0] == "success" -> {
                                val networkLogger = coreAV.networkLogger
                                networkLogger?.onMessageReceived(
                                        "com.privator.core_av",
                                        coreAV.gson.toJson(args)
                                )
                                coreAV.gson.fromJson(args[1].toString(), RoomProperties::class.java)
                            }
                            args[0] == true -> {
                                val networkLogger = coreAV.networkLogger
                                networkLogger?.onMessageReceived(
                                        "com.privator.core_av",
                                        coreAV.gson.toJson(args)
                                )
                                coreAV.gson.fromJson(args[0].toString(), RoomProperties::class.java)
                            }
                            else ->
                                throw Throwable(args[1] as? String)
                        }

                signalingClient.handleRoomProperties(roomProperties)
            } catch (e: Throwable) {
                logEventError(eventName, e, data, args)

                signalingClient.notifyError(e.message ?: "Failed to convert response from server")
            }
        }
    }

    /**
     * Used by startRecorder and subscribeStream. A single non-null argument is success. Two or
     * more arguments fail whatever the first one is, and the second becomes the message when it is
     * a String.
     */
    inner class ArgResponseAck(
            private val coreAV: PrivatorCoreAV,
            private val eventName: String,
            private val data: Any,
            timeout: Long,
            val signalingClient: LicodeSignalingClient,
            val onSuccess: (String) -> Unit,
            val onError: (String) -> Unit
    ) : AckWithTimeOut(timeout) {

        override fun call(vararg args: Any?) {
            if (!settle()) return
            try {
                val response: String =
                        when {
                            args.firstOrNull() is NoAck ->
                                throw Exception("Server response timed out!!")
                            args.isEmpty() || (args.size == 1 && args[0] === null) ->
                                throw Throwable("response is null!!")
                            // a single non-null argument is the payload itself
                            args.size == 1 && args[0] != null -> {
                                val networkLogger = coreAV.networkLogger
                                networkLogger?.onMessageReceived(
                                        "com.privator.core_av",
                                        coreAV.gson.toJson(args)
                                )
                                coreAV.gson.fromJson<String>(args[0].toString(), object : TypeToken<String>() {}.type)
                            }
                            else ->
                                throw Throwable(args[1] as? String)
                        }

                signalingClient.runOnMainThread { onSuccess.invoke(response) }
            } catch (e: Throwable) {
                logEventError(eventName, e, data, args)

                // When args[1] is not a String, the thrown Throwable has no message, so onError
                // receives the generic conversion text.
                signalingClient.runOnMainThread { onError(e.message ?: "Failed to convert response from server") }
            }
        }
    }
}
