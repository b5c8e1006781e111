// Stand-in for the Licode signaling server (socket.io), for the tests and the example; not part of the SDK.
package stubs.licode

import com.corundumstudio.socketio.AckMode
import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.Transport
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A Licode signaling server on netty-socketio, listening on 127.0.0.1:[port] (0 picks a free port).
 *
 * Rooms and their type come from [token]. A client joins by emitting `token`; it publishes streams
 * whose ids (Long) are made here, its offers are answered as Licode's media server would, and every
 * client of the room is told of the streams that come and go. Recording and broadcast work in
 * ROUTED rooms only. In a RELAY (p2p) room the server only relays the peers' messages.
 *
 *     val server = LicodeServerStub().apply { start() }
 *     val first = Room.get(server.token())                    // http://localhost:port
 *     val second = Room.get(server.token(host = "127.0.0.1"))  // another participant, another URL
 */
class LicodeServerStub(port: Int = 0) {
    /** The port listened on */
    val port: Int = if (port != 0) port else ServerSocket(0, 1, InetAddress.getByName(HOST)).use { it.localPort }

    private class Room(val name: String, var type: String) {
        val sessionId = UUID.randomUUID().toString()
        val p2p get() = type != ROUTED
    }

    private class Client(val id: String, val room: Room, var socket: SocketIOClient?)

    private class Published(val id: Long, val room: Room, val owner: Client?, val description: MutableMap<String, Any?>) {
        /** The publisher's offer, whose tracks the subscribers' answers carry */
        var offer: String? = null
        /** Announced to the room by onAddStream */
        var ready = false
        val subscribers = HashSet<Client>()
        val kinds get() = listOf("audio", "video").filter { description[it] == true || description[it] is Map<*, *> }.toSet()
    }

    private val lock = Any()
    private val json = ObjectMapper()
    private var lastId = 100_000_000_000L
    private val rooms = HashMap<String, Room>()
    private val tokens = HashMap<String, Pair<Room, Boolean>>()
    private val clientMap = LinkedHashMap<String, Client>()
    private val bySocket = HashMap<UUID, Client>()
    private val published = LinkedHashMap<Long, Published>()
    private val recordingMap = LinkedHashMap<Long, Long>()
    private val broadcastMap = LinkedHashMap<Long, Long>()
    private val log = ArrayList<Pair<String, Any?>>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "licode-stub").apply { isDaemon = true } }

    private val server = SocketIOServer(Configuration().also {
        it.hostname = HOST
        it.port = this.port
        it.socketConfig.isReuseAddress = true
        // replies may come later (see onWebsocket): no empty ack in their place
        it.ackMode = AckMode.MANUAL
    })

    /** Published streams by id, as onAddStream describes them, with their "room" and "owner" (client id) */
    val streams: Map<Long, Map<String, Any?>>
        get() = synchronized(lock) { published.mapValues { (_, s) -> s.description + mapOf("room" to s.room.name, "owner" to s.owner?.id) } }

    /** Recording ids, each with the id of the stream recorded */
    val recordings: Map<Long, Long> get() = synchronized(lock) { LinkedHashMap(recordingMap) }

    /** Broadcast ids, each with the id of the stream broadcast */
    val broadcasts: Map<Long, Long> get() = synchronized(lock) { LinkedHashMap(broadcastMap) }

    /** Connected clients: client id (the peerSocket of p2p messages) and room */
    val clients: Map<String, String>
        get() = synchronized(lock) { clientMap.values.filter { it.socket != null }.associate { it.id to it.room.name } }

    /** Every event the clients sent, in order, with its payload (a JSON object comes as a Map) */
    val received: List<Pair<String, Any?>> get() = synchronized(lock) { ArrayList(log) }

    init {
        listOf("token", "reconnected", "publish", "unpublish", "subscribe", "unsubscribe", "signaling_message",
            "streamUpdateConfig", "startRecorder", "stopRecorder", "startBroadcast", "stopBroadcast").forEach { event ->
            server.addEventListener(event, Any::class.java) { socket, data, ack ->
                onWebsocket(socket) {
                    synchronized(lock) {
                        val payload = asMap(data) ?: data
                        log += event to payload
                        handle(event, socket, payload, ack)
                    }
                }
            }
        }
        server.addDisconnectListener { synchronized(lock) { dropped(it) } }
    }

    fun start() = server.start()

    /** Stops for good: netty-socketio can't start again */
    fun stop() {
        server.stop()
        timer.shutdownNow()
    }

    /**
     * A room token for [room] on this server reached as [host]: base64 of the JSON that Room.get
     * reads. A new room is ROUTED unless [roomType] (ROUTED or RELAY) is given, which also changes
     * the type of a room that exists. A [refuse]d token is answered with an error when a client joins.
     */
    fun token(host: String = "localhost", room: String = "room1", roomType: String? = null, refuse: Boolean = false): String =
        synchronized(lock) {
            val tokenId = UUID.randomUUID().toString()
            tokens[tokenId] = rooms.getOrPut(room) { Room(room, ROUTED) }.also { it.type = roomType ?: it.type } to refuse
            val body = json.writeValueAsString(mapOf("tokenId" to tokenId, "host" to "$host:$port", "secure" to false, "signature" to "stub-$tokenId"))
            Base64.getEncoder().encodeToString(body.toByteArray())
        }

    /** Publishes a stream of no client in [room], announced at once; returns its id */
    fun addStream(room: String = "room1", audio: Boolean = true, video: Boolean = true, attributes: Map<String, Any?> = emptyMap()): Long =
        synchronized(lock) {
            val stream = publish(rooms.getOrPut(room) { Room(room, ROUTED) }, null, mapOf("audio" to audio, "video" to video, "attributes" to attributes))
            announce(stream)
            stream.id
        }

    /** Disconnects the client [clientId] from the server side */
    fun disconnect(clientId: String) = synchronized(lock) { clientMap[clientId]?.socket?.disconnect() ?: Unit }

    /**
     * Runs [block] once [socket] has moved from polling to its websocket (or 3 s after it came):
     * what netty-socketio 2.0.12 sends an EIO 3 client (socket.io-client 1.0.2) while it moves is
     * lost, misread or held back. A client emits `token` at once, so its reply waits for that.
     */
    private fun onWebsocket(socket: SocketIOClient, block: () -> Unit) {
        if (socket.transport == Transport.WEBSOCKET || !socket.isChannelOpen ||
            System.currentTimeMillis() - socket.handshakeData.time.time > 3000) block()
        else timer.schedule({ onWebsocket(socket, block) }, 20, TimeUnit.MILLISECONDS)
    }

    private fun handle(event: String, socket: SocketIOClient, data: Any?, ack: AckRequest) {
        if (event == "token") return join(socket, data, ack)
        if (event == "reconnected") return rejoin(socket, data, ack)
        val client = bySocket[socket.sessionId] ?: return ack.sendAckData(null, "Not in a room")
        val room = client.room
        val id = idOf(data)
        val stream = published[id]?.takeIf { it.room === room }
        when (event) {
            "publish" -> {
                val created = publish(room, client, asMap(data) ?: emptyMap<String, Any>())
                ack.sendAckData(created.id)
                // a p2p stream is announced at once; one through erizo once its offer is answered
                if (room.p2p) announce(created)
            }
            "unpublish" -> {
                if (stream == null || stream.owner !== client) return ack.sendAckData(null, "Stream not found")
                ack.sendAckData(true)
                remove(stream)
            }
            "subscribe" -> {
                if (stream == null) return ack.sendAckData(null, "Stream not found")
                stream.subscribers += client
                ack.sendAckData(true)
                if (room.p2p) stream.owner?.socket?.sendEvent("publish_me", mapOf("streamId" to stream.id, "peerSocket" to client.id))
            }
            "unsubscribe" -> {
                // the room unsubscribes from streams already removed too: that is no error
                ack.sendAckData(true)
                if (stream?.subscribers?.remove(client) == true && room.p2p)
                    stream.owner?.socket?.sendEvent("unpublish_me", mapOf("streamId" to stream.id, "peerSocket" to client.id))
            }
            "signaling_message" -> signal(client, stream, data as? Map<*, *> ?: return)
            "streamUpdateConfig" -> {
                if (stream == null) return
                val config = asMap((data as? Map<*, *>)?.get("config"))
                if (stream.owner === client) config?.forEach { (key, value) -> if (key is String && key in listOf("audioMuted", "videoMuted", "screen")) stream.description[key] = value }
                members(room).filter { it !== client }.forEach { it.socket?.sendEvent("onUpdateStreamConfig", data) }
            }
            "startRecorder" -> when {
                stream == null -> ack.sendAckData(null, "Stream not found")
                room.p2p -> ack.sendAckData(null, "Recording needs a ROUTED room")
                else -> ack.sendAckData((++lastId).also { recordingMap[it] = stream.id })
            }
            "stopRecorder" -> if (recordingMap.remove(id) == null) ack.sendAckData(null, "Recording not found") else ack.sendAckData(true)
            // the reader of this ack takes (false, broadcastId): an error must come first
            "startBroadcast" -> when {
                stream == null -> ack.sendAckData(true, "Stream not found")
                room.p2p -> ack.sendAckData(true, "Broadcast needs a ROUTED room")
                else -> ack.sendAckData(false, (++lastId).also { broadcastMap[it] = stream.id })
            }
            "stopBroadcast" -> if (broadcastMap.remove(id) == null) ack.sendAckData(null, "Broadcast not found") else ack.sendAckData(true)
        }
    }

    private fun join(socket: SocketIOClient, data: Any?, ack: AckRequest) {
        val (room, refused) = tokens[tokenIdOf(data)] ?: return ack.sendAckData("error", "Invalid token")
        if (refused) return ack.sendAckData("error", "Token refused")
        val client = Client(socket.sessionId.toString(), room, socket)
        clientMap[client.id] = client
        bySocket[socket.sessionId] = client
        ack.sendAckData("success", mapOf(
            "roomId" to room.name, "clientId" to client.id, "type" to room.type, "sessionId" to room.sessionId,
            "iceServers" to listOf(mapOf("url" to "stun:$HOST:3478")), "streams" to announced(room)
        ))
    }

    /** A client back on a new socket after a drop names its client id: it gets the room's streams */
    private fun rejoin(socket: SocketIOClient, data: Any?, ack: AckRequest) {
        val client = clientMap[(data as? Map<*, *>)?.get("clientId")?.toString() ?: data?.toString()]
            ?: return ack.sendAckData(true, "Unknown client")
        client.socket?.let { bySocket.remove(it.sessionId) }
        client.socket = socket
        bySocket[socket.sessionId] = client
        ack.sendAckData(false, announced(client.room))
    }

    private fun signal(client: Client, stream: Published?, message: Map<*, *>) {
        if (stream == null) return
        val msg = asMap(message["msg"] ?: message["mess"]) ?: return
        if (stream.room.p2p) {
            clientMap[message["peerSocket"]?.toString()]?.socket
                ?.sendEvent("signaling_message_peer", mapOf("streamId" to stream.id, "peerSocket" to client.id, "msg" to msg))
            return
        }
        // candidates and updatestream are taken as they come; an offer is answered
        if (msg["type"] != "offer") return
        val sdp = msg["sdp"] as? String ?: asMap(msg["sessionDescription"])?.get("description") as? String ?: return
        val own = stream.owner === client
        if (own) stream.offer = sdp
        val answer = SdpAnswer.answer(sdp, if (own) null else stream.offer, "stub${stream.id}", if (own) emptySet() else stream.kinds)
        client.socket?.sendEvent("signaling_message_erizo", mapOf("streamId" to stream.id, "mess" to mapOf("type" to "answer", "sdp" to answer)))
        if (own && !stream.ready) announce(stream)
    }

    private fun dropped(socket: SocketIOClient) {
        val client = bySocket.remove(socket.sessionId) ?: return
        if (client.socket !== socket) return
        client.socket = null
        published.values.filter { it.owner === client }.forEach(::remove)
        published.values.forEach { stream ->
            if (stream.subscribers.remove(client) && stream.room.p2p)
                stream.owner?.socket?.sendEvent("unpublish_me", mapOf("streamId" to stream.id, "peerSocket" to client.id))
        }
    }

    private fun publish(room: Room, owner: Client?, request: Map<*, *>): Published {
        val description = linkedMapOf<String, Any?>("id" to ++lastId)
        listOf("audio" to true, "video" to true, "data" to null, "screen" to false, "broadcast" to false,
            "audioMuted" to false, "videoMuted" to false, "attributes" to emptyMap<String, Any>()).forEach { (key, default) ->
            (request[key] ?: default)?.let { description[key] = it }
        }
        return Published(lastId, room, owner, description).also { published[it.id] = it }
    }

    private fun announce(stream: Published) {
        stream.ready = true
        members(stream.room).forEach { it.socket?.sendEvent("onAddStream", HashMap(stream.description)) }
    }

    private fun remove(stream: Published) {
        published.remove(stream.id)
        recordingMap.values.removeAll { it == stream.id }
        broadcastMap.values.removeAll { it == stream.id }
        if (stream.ready) members(stream.room).forEach { it.socket?.sendEvent("onRemoveStream", mapOf("id" to stream.id)) }
    }

    private fun members(room: Room) = clientMap.values.filter { it.room === room && it.socket != null }

    private fun announced(room: Room) = published.values.filter { it.room === room && it.ready }.map { HashMap(it.description) }

    /** A JSON object as a Map, also when it comes as JSON text */
    private fun asMap(value: Any?): Map<*, *>? = when {
        value is Map<*, *> -> value
        value is String && value.trimStart().startsWith("{") -> runCatching { json.readValue(value, Map::class.java) }.getOrNull()
        else -> null
    }

    /** The stream, recording or broadcast id named by a request: the id itself or a field of it */
    private fun idOf(value: Any?): Long? = when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull()
        is Map<*, *> -> idOf(listOf("streamId", "to", "id", "peerId", "recordingId", "broadcastId").firstNotNullOfOrNull { value[it] })
        else -> null
    }

    /** The tokenId of the token a client sends: the token's fields or the base64 token itself */
    private fun tokenIdOf(value: Any?): String? {
        val fields = asMap(value) ?: (value as? String)?.let { asMap(runCatching { String(Base64.getDecoder().decode(it.trim())) }.getOrNull()) }
        return fields?.get("tokenId")?.toString() ?: fields?.get("token")?.let(::tokenIdOf)
    }

    companion object {
        const val ROUTED = "ROUTED"
        const val RELAY = "RELAY"
        private const val HOST = "127.0.0.1"
    }
}
