package app.room

import app.network.socket.RoomEventDispatcher
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomState

class RoomImpl {

    internal class RoomObserver2(private val room: RoomImpl) : RoomEventDispatcher() {
        /**
         * Only acts while CONNECTING or RECONNECTING, so a repeated connect event does nothing.
         */
        override fun onRoomConnected(roomProperties: RoomProperties, streams: HashMap<String, Stream>) {
            if (room.roomState != RoomState.CONNECTING && room.roomState != RoomState.RECONNECTING)
                return
            coreAV.logger?.info(8, message = "channel connected, updating room details...")
            coreAV.logger?.debug(8, message = "with $roomProperties and ${streams.values}")

            // SET ROOM DETAILS FIRST
            room.roomInfo = RoomInfo(roomProperties.iceServers, roomProperties.type!!, roomProperties.roomId, roomProperties.sessionId)

            // THEN ADD SUB STREAMS TO THE INTERNAL LIST
            room.streamMap.putAll(streams)

            // UPDATE AND NOTIFY ROOM CONNECTED
            room.roomState = RoomState.CONNECTED
            room.roomObservable.onRoomStateChanged(room.roomState)
            room.roomObservable.onRoomEnter()

            // IN CASE RECONNECTING RE-ALIGN THE ROOM OBSERVABLE WITH EVENT STATE
            streams.values.forEach { stream ->
                if (!room.subscriberMap.containsKey(stream.streamId) && room.publisherMap.values.find { it.stream.streamId == stream.streamId } == null)
                    room.roomObservable.onRemotePublisherJoined(stream)
            }
        }

        override fun onStreamAdded(stream: Stream) {
            if (room.roomState != RoomState.CONNECTED) return
            coreAV.logger?.info(8, message = "adding remote stream to room")
            coreAV.logger?.debug(8, message = "adding remote $stream")
            // A duplicate stream id is logged and dropped without notifying anyone.
            if (room.streamMap.containsKey(stream.streamId)) {
                coreAV.logger?.error(8, message = "this stream is already in the room")
                return
            }
            // IN CASE THE INCOMING REMOTE STREAM IS A STREAM RELATED TO A PUBLISHER MAP ENTRY, NOTIFY
            // THE LOCAL PUBLISHER HAS BEEN ADDED IN PLACE OF THAT REMOTE STREAM
            room.streamMap[stream.streamId] = stream
            // The stream stays in streamMap even when it belongs to a local publisher; only the
            // notification differs.
            room.publisherMap.forEach {
                if (it.value.stream.streamId == stream.streamId) {
                    coreAV.logger?.info(8, message = "Ignoring received remote stream for local publisher")
                    room.roomObservable.onLocalPublisherJoined(it.value)
                    return
                }
            }
            // ELSE NOTIFY A REMOTE PUBLISHER HAS JOINED
            room.roomObservable.onRemotePublisherJoined(stream)
        }

        override fun onStreamRemoved(streamId: String?) {
            coreAV.logger?.info(8, message = "removing stream from room")
            coreAV.logger?.debug(8, message = "$streamId")
            // Observers are told before the entry leaves streamMap, so the stream can still be
            // looked up during removal.
            room.onRemoteStreamRemoved(streamId)
            room.streamMap.remove(streamId)
        }

        override fun onDisconnected() {
            // This returns unless the state is both CONNECTED and CONNECTING at once, which cannot
            // hold, so the code below never runs.
            if (room.roomState != RoomState.CONNECTED ||
                // FIXME: here if we also handle connecting state an infinite case can be handled
                // at the moment this is not handled, we could though handle this at listener level
                room.roomState != RoomState.CONNECTING
            ) return
            coreAV.logger?.error(8, message = "room failed - network channel disconnected")
            room.disposeRoom(RoomState.FAILED, {
                room.roomObservable.apply {
                    onRoomError("Room got disconnected from network")
                    removeAllObservers()
                }
                coreAV.logger?.info(8, message = "room disposed")
            })
        }

        override fun onConnecting() {//todo here we should handle also the connecting state
            if (room.roomState != RoomState.CONNECTED) return

            // Only a connected room moves to RECONNECTING.
            room.disposeRoom(RoomState.RECONNECTING, { room.roomObservable.onRoomReconnecting() }, true)
        }

        override fun onRoomReady() {
            coreAV.logger?.info(8, message = "removing all streams from room")
            // Each stream is reported removed before the map is cleared.
            room.streamMap.keys.forEach { room.onRemoteStreamRemoved(it) }
            room.streamMap.clear()
            return
        }

        override fun onRoomDisconnected(reason: String) {
            coreAV.logger?.error(8, message = "room error $reason")
            room.disposeRoom(RoomState.FAILED, {
                room.roomObservable.apply {
                    onRoomError(reason)
                    removeAllObservers()
                }
                coreAV.logger?.info(8, message = "room disposed")
            })
        }

        override fun onStreamUpdated(streamId: String?) {
            coreAV.logger?.info(8, message = "Stream failed to connect")
            coreAV.logger?.debug(8, message = "Stream = $streamId failed.")
            // Only the map entry is dropped; no observer is told.
            room.streamMap.remove(streamId)
            return
        }

        override fun onStreamConfigured(streamId: String, streamConfig: StreamConfig) {
            // TODO: MAYBE WE COULD REFACTOR THIS CHAIN OF IF/RETURN USING A COLLECTION OF VALIDATION ACTIONS.
            if (room.publishers.find { it.stream.streamId == streamId } != null) {
                coreAV.logger?.info(8, message = "Ignoring received onStreamUpdate for local publisher")
                return
            }

            if (room.subscribers.find { it.stream.streamId == streamId } != null) {
                coreAV.logger?.info(8, message = "Ignoring received onStreamUpdate for local subscriber")
                return
            }

            coreAV.logger?.info(8, message = "received update stream config")
            coreAV.logger?.debug(8, message = "stream that will be updated $streamId")
            // Unknown stream ids are ignored silently.
            room.streamMap[streamId]?.let {
                coreAV.logger?.info(8, message = "update stream config...")
                coreAV.logger?.debug(8, message = "new configuration = $streamConfig")
                it.audioMuted = streamConfig.audioMuted
                it.videoMuted = streamConfig.videoMuted
                it.screenshare = streamConfig.screen
                room.roomObservable.onRemotePublisherUpdateStream(it)
            }
        }
    }
}
