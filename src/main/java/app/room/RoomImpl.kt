/*
 * Keeps one room session. join connects the room's own signaling client, and RoomChannelListener
 * turns channel events into RoomObserver callbacks and updates to three maps: streams by stream
 * id, and local publishers and subscribers by their own ids. Publishers and subscribers created
 * here share that client, and the room registers as their observer so it can reapply room-wide
 * mute to actors that join later. publish needs roomInfo, which only onRoomConnected sets, so it
 * must follow a successful join. Leaving or a channel failure tears down through disposeRoom,
 * while a reconnect keeps streams and channel and only changes state.
 */
package app.room

import app.network.socket.LicodeSignalingClient
import app.network.socket.RoomEventDispatcher
import app.publisher.LicodePublisher
import app.publisher.LocalPublisher
import app.subscriber.StreamSubscriberImpl
import app.subscriber.SubscriberBase
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.BaseUser
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomActor
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomObservable
import com.privator.core_av.room.RoomObserver
import com.privator.core_av.room.RoomState
import com.privator.core_av.room.RoomToken
import com.privator.core_av.room.exceptions.RoomException
import com.privator.core_av.room.exceptions.RoomTokenException
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.utils.logging.InternalStatsLogger
import java.util.Collections


internal class RoomImpl(private val token: RoomToken) : Room, SubscriberObserver, PublisherObserver {

    override var roomState: RoomState = RoomState.DISCONNECTED
    override var roomInfo: RoomInfo? = null
    /**
     * Keyed by stream id. LinkedHashMap keeps arrival order, so the streams list shows them in the
     * order the channel reported them.
     */
    internal var streamMap: LinkedHashMap<String, Stream> = LinkedHashMap()
    /**
     * Keyed by publisher id, not stream id, so lookups by stream scan the values.
     */
    internal var publisherMap: LinkedHashMap<String, LocalPublisher> = LinkedHashMap()
    internal var subscriberMap: LinkedHashMap<String, SubscriberBase> = LinkedHashMap()
    @Transient
    internal var roomObservable = RoomObservable()
    /**
     * One signaling client per room, built from the token and handed to every publisher and
     * subscriber created here.
     */
    @Transient
    internal var licodeChannel = LicodeSignalingClient(token)
    /**
     * Remembered room-wide mute choices. onLocalSubscriberAdded and onLocalPublisherAdded reapply
     * them, so actors that finish joining later are muted too.
     */
    private var subscribersAudioMuted = false
    private var subscribersVideoMuted = false
    private var publishersAudioMuted = false
    private var publishersVideoMuted = false
    // log tags used below: 2 publisher, 4 subscriber, 8 room
    @Transient
    private val coreAV: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
    @Transient
    private val channelListener: RoomEventDispatcher = RoomChannelListener(this)

    fun getToken(): RoomToken {
        return token
    }

    override fun addRoomObserver(observer: RoomObserver): Room {
        roomObservable.addObserver(observer)
        return this
    }

    override fun removeRoomObserver(observer: RoomObserver): Room {
        roomObservable.removeObserver(observer)
        return this
    }

    /**
     * Allowed only from DISCONNECTED, and any other state throws, including DISPOSED and FAILED,
     * so a room instance cannot be joined twice. The listener is added before connect so the first
     * channel events reach it.
     */
    override fun join() {
        coreAV.logger?.info(CoreLogger.ROOM, null, "requested to join room")
        coreAV.logger?.debug(CoreLogger.ROOM, null, "joining room " + this@RoomImpl)

        if (roomState == RoomState.DISCONNECTED) {
            coreAV.logger?.info(CoreLogger.ROOM, null, "connecting...")
            roomState = RoomState.CONNECTING
            roomObservable.onRoomStateChanged(roomState)
            licodeChannel.addObserver(channelListener)
            licodeChannel.connect()
        } else {
            throw RoomTokenException("You have already joined this room!")
        }
    }

    /**
     * Repeated or late calls only log. Otherwise the room passes through DISPOSING to DISPOSED,
     * and observers get onRoomExit before they are removed.
     */
    override fun leave() {
        if (roomState == RoomState.FAILED || roomState == RoomState.DISPOSED) {
            coreAV.logger?.warn(CoreLogger.ROOM, null, "already left")
            return
        } else if (roomState == RoomState.DISPOSING) {
            coreAV.logger?.warn(CoreLogger.ROOM, null, "already leaving")
            return
        }

        coreAV.logger?.info(CoreLogger.ROOM, null, "requested to leave")
        coreAV.logger?.debug(CoreLogger.ROOM, null, "leaving room " + this@RoomImpl)

        roomState = RoomState.DISPOSING
        roomObservable.onRoomStateChanged(roomState)
        disposeRoom(RoomState.DISPOSED, {
            roomObservable.onRoomExit()
            roomObservable.removeAllObservers()
            coreAV.logger?.info(CoreLogger.ROOM, null, "room disposed")
        })

    }

    /**
     * Terminal states return at once. With reconnect=false, every stream goes through
     * onRemoteStreamRemoved, which unsubscribes or unpublishes the local actor tied to it; then
     * streams, channel observers, the connection and the stats logger are dropped. With
     * reconnect=true only the state changes, so onRoomConnected can restore the room later.
     */
    fun disposeRoom(finalState: RoomState, callback: () -> Unit, reconnect: Boolean = false) {
        if (roomState == RoomState.DISPOSED || roomState == RoomState.FAILED) {
            coreAV.logger?.warn(CoreLogger.ROOM, null, "already disposed")
            return
        }
        coreAV.logger?.info(CoreLogger.ROOM, null, "room disposing...")

        if (!reconnect) {
            for (streamId in streamMap.keys) onRemoteStreamRemoved(streamId)
            streamMap.clear()
            licodeChannel.observers.removeAllObservers()
            licodeChannel.disconnect()
            InternalStatsLogger.destroy()
        }

        roomState = finalState
        roomObservable.onRoomStateChanged(roomState)
        callback.invoke()
    }

    /**
     * The publisher shares the room's channel but is not tracked until publish(publisher) is
     * called.
     */
    override fun create(user: BaseUser): Publisher {
        return LicodePublisher(user, licodeChannel)
    }

    /**
     * Uses roomInfo as it is now, which is null before the room has connected.
     */
    override fun create(stream: Stream): Subscriber {
        return StreamSubscriberImpl(stream, roomInfo, licodeChannel)
    }

    /**
     * Throws, in order, for a reused subscriber, a blank stream id, a stream that already has an
     * active subscriber, or a stream owned by a local publisher. A stream that is no longer in
     * streamMap gives a room error instead of a throw. The room registers as observer before
     * subscribe() starts, so every state change reaches it.
     */
    override fun subscribe(subscriber: Subscriber) {
        if (subscriber.state != SubscriberState.UN_SUBSCRIBED)
            throw RoomException("This subscriber was already used!")

        val streamId = subscriber.stream.streamId

        if (streamId.isBlank())
            throw RoomException("Error while trying to add a new subscriber.\nThe streamId was blank!")

        //Check if there is a subscriber in the room with this stream status.
        val existingSubscriber = subscriberMap.values.firstOrNull { it.stream.streamId == streamId }
        if (existingSubscriber != null && existingSubscriber.state != SubscriberState.UN_SUBSCRIBED)
            throw RoomException("Error while trying to add a new subscriber.\nThis stream already has a subscriber!")

        val existingPublisher = publisherMap.values.any { it.stream.streamId == streamId }
        if (existingPublisher)
            throw RoomException("Error while trying subscribe.\nYou can not subscribe to your own stream!")

        if (subscriber !is SubscriberBase)
            throw RoomException("The subscriber does not extend SubscriberInternal interface!")


        if (!streamMap.containsKey(streamId)) {
            roomObservable.onRoomError("Tried to subscribe to a stream that does not exist anymore!")
            return
        }

        coreAV.logger?.info(CoreLogger.SUBSCRIBER, null, "User requested to subscribe")

        subscriberMap[subscriber.id] = subscriber
        (subscriber.addSubscribeObserver(this) as SubscriberBase).subscribe()
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, null, "Added subscriber $subscriber")
    }


    override fun unsubscribe(subscriber: Subscriber) {
        coreAV.logger?.info(CoreLogger.SUBSCRIBER, null, "user requested to unsubscribe")
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, null, subscriber.toString())

        // An empty map returns before the subscriber is touched; otherwise the subscriber is
        // removed, unsubscribed and disposed, whether or not it was in the map.
        if (subscriberMap.isEmpty()) {
            coreAV.logger?.error(CoreLogger.ROOM, null, "there are no subscribers in the list")
            return
        }

        if (subscriber !is SubscriberBase)
            throw RoomException("The subscriber does not extend SubscriberInternal interface!")

        subscriberMap.remove(subscriber.id)
        subscriber.unsubscribe()
        subscriber.dispose()
        coreAV.logger?.info(CoreLogger.ROOM, null, "removed subscriber from room list")
        coreAV.logger?.debug(CoreLogger.ROOM, null, "removed $subscriber")
    }

    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) {
        roomObservable.onLocalSubscriberUpdateStream(subscriber)
        roomObservable.onRoomActorUpdateStream(subscriber)
    }

    override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean) {
        roomObservable.onLocalSubscriberUpdateStream(subscriber)
        roomObservable.onRoomActorUpdateStream(subscriber)
    }

    override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) {
        roomObservable.onLocalSubscriberUpdateStream(subscriber)
        roomObservable.onRoomActorUpdateStream(subscriber)
    }

    /**
     * Drops the failed subscriber from tracking without disposing it.
     */
    override fun onLocalSubscriberError(subscriber: Subscriber, reason: String) {
        subscriberMap.remove(subscriber.id)
    }

    /**
     * Reapplies the stored mute choices to every subscriber, not only the new one.
     */
    override fun onLocalSubscriberAdded(subscriber: Subscriber) {
        if (subscribersAudioMuted) muteAllSubscribersAudio(true)
        if (subscribersVideoMuted) muteAllSubscribersVideo(true)
    }

    override fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean) {
    }

    /**
     * Only SUBSCRIBED is forwarded, as onLocalSubscriberJoined.
     */
    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) {
        if (state == SubscriberState.SUBSCRIBED) roomObservable.onLocalSubscriberJoined(subscriber)
    }

    /**
     * Rejects a second active publisher on the same stream id, then tracks the publisher,
     * registers the room as its observer and starts it. roomInfo!! throws if onRoomConnected has
     * not yet run.
     */
    override fun publish(publisher: Publisher) {
        coreAV.logger?.info(CoreLogger.ROOM, null, "user requested to publish")

        //Check if there is a publisher in the room with this stream status.
        val existingPublisher = publisherMap.values.firstOrNull { it.stream.streamId == publisher.stream.streamId }
        if (existingPublisher != null && existingPublisher.state != PublisherState.UN_PUBLISHED)
            throw RoomException("You need to unPublish the previous publisher set, there can only be one at a time!")

        if (publisher !is LocalPublisher)
            throw RoomException("The publisher does not extend PublisherInternal interface!")

        publisherMap[publisher.id] = publisher
        publisher.addPublisherObserver(this)
        publisher.publish(roomInfo!!)
        coreAV.logger?.debug(CoreLogger.ROOM, null, "publisher added $publisher")
    }

    /**
     * Unpublishes and disposes the publisher but leaves its publisherMap entry;
     * onRemoteStreamRemoved removes that entry after calling this.
     */
    override fun unpublish(publisher: Publisher) {
        coreAV.logger?.info(CoreLogger.ROOM, null, "user requested to unpublish")
        coreAV.logger?.debug(CoreLogger.ROOM, null, "unpublish $publisher")

        if (publisher !is LocalPublisher)
            throw RoomException("The publisher does not extend PublisherInternal interface!")

        if (publisherMap.isEmpty()) {
            coreAV.logger?.error(CoreLogger.ROOM, null, "there was no publisher set")
            return
        }

        publisher.unpublish()
        publisher.dispose()
        coreAV.logger?.info(CoreLogger.ROOM, null, "remove publisher from room")
    }

    /**
     * LicodePublisher fires this on its first move to PUBLISHED; the stored publisher mute choices
     * are then reapplied to all publishers.
     */
    override fun onLocalPublisherAdded(publisher: Publisher) {
        if (publishersAudioMuted) muteAllPublishersAudio(true)
        if (publishersVideoMuted) muteAllPublishersVideo(true)
    }

    override fun onLocalPublisherConnected(publisher: Publisher, connected: Boolean) {
    }

    override fun onLocalPublisherError(publisher: Publisher, reason: String) {
    }

    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) {
    }

    override fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean) {
        roomObservable.onLocalPublisherUpdateStream(publisher)
        roomObservable.onRoomActorUpdateStream(publisher)
    }

    override fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean) {
        roomObservable.onLocalPublisherUpdateStream(publisher)
        roomObservable.onRoomActorUpdateStream(publisher)
    }

    /**
     * Each list getter copies the map values, so the returned list does not change when the room
     * later adds or removes entries.
     */
    override val subscribers: List<Subscriber> get() {
        return Collections.unmodifiableList(subscriberMap.values.toList())
    }

    override fun getPublisher(stream: Stream): Publisher? {
        return publisherMap.values.firstOrNull { it.stream.streamId == stream.streamId }
    }

    override val publishers: List<Publisher> get() {
        return Collections.unmodifiableList(publisherMap.values.toList())
    }

    override val streams: List<Stream> get() {
        return Collections.unmodifiableList(streamMap.values.toList())
    }

    override fun getSubscriber(stream: Stream): Subscriber? {
        return subscriberMap.values.firstOrNull { it.stream.streamId == stream.streamId }
    }

    /**
     * Publishers come first, then subscribers.
     */
    override val allActors: List<RoomActor>? get() {
        val actors: MutableList<RoomActor> = arrayListOf()
        actors.addAll(publisherMap.values.toList())
        actors.addAll(subscriberMap.values.toList())
        return Collections.unmodifiableList(actors)
    }

    /**
     * For each subscriber, replaces muteStream with an option built from the audio flag alone,
     * writes the options back and sets the audio track; mute=true disables it.
     */
    override fun muteAllSubscribersAudio(mute: Boolean) {
        subscribersAudioMuted = mute
        subscriberMap
                .forEach {
                    val options = it.value.options
                    options.muteStream = MuteStreamOption(audio = mute)
                    it.value.options = options
                    it.value.stream.setAudioEnabled(!mute)
                }
    }

    override fun muteAllSubscribersVideo(mute: Boolean) {
        subscribersVideoMuted = mute
        subscriberMap
                .forEach {
                    var options = it.value.options
                    options.muteStream = MuteStreamOption(video = mute)
                    it.value.options = options
                    it.value.stream.setVideoEnabled(!mute)
                }
    }

    /**
     * Toggles each publisher's stream track directly; muteStream is set on the options object in
     * place.
     */
    override fun muteAllPublishersAudio(mute: Boolean) {
        publishersAudioMuted = mute

        publisherMap
                .forEach {
                    var options = it.value.options
                    options.muteStream = MuteStreamOption(audio = mute)
                    it.value.stream.setAudioEnabled(!mute)
                }
    }

    override fun muteAllPublishersVideo(mute: Boolean) {
        publishersVideoMuted = mute

        publisherMap
                .forEach {
                    var options = it.value.options
                    options.muteStream = MuteStreamOption(video = mute)
                    it.value.stream.setVideoEnabled(!mute)
                }
    }

    /**
     * A null argument leaves that device setting unchanged; this acts on the audio module, not on
     * any stream.
     */
    override fun muteAudioAllActors(microphone: Boolean?, speaker: Boolean?) {
        microphone?.let { coreAV.mAudioModule?.setMicrophoneMute(microphone) }
        speaker?.let { coreAV.mAudioModule?.setSpeakerMute(speaker) }
    }

    fun getChannelListener(): RoomEventDispatcher {
        return channelListener
    }

    /**
     * Unknown or null stream ids return at once. The stream is resolved first as a local
     * subscriber, then as a local publisher, and only otherwise reported as a remote publisher
     * leaving. The caller removes the stream from streamMap.
     */
    private fun onRemoteStreamRemoved(streamId: String?) {
        val stream = streamMap[streamId] ?: return
        val subscriber = getSubscriber(stream)
        if (subscriber != null) {
            coreAV.logger?.info(CoreLogger.SUBSCRIBER, null, "Local subscriber got removed from remote")
            coreAV.logger?.debug(CoreLogger.SUBSCRIBER, null, "local subscriber=$subscriber removed from remote ")
            unsubscribe(subscriber)
            subscriberMap.remove(subscriber.id)
            roomObservable.onLocalSubscriberRemoved(subscriber)
        } else {
            val publisher = getPublisher(stream)
            if (publisher != null) {
                coreAV.logger?.info(CoreLogger.PUBLISHER, null, "Local publisher got removed from remote")
                coreAV.logger?.debug(CoreLogger.PUBLISHER, null, "local publisher=$publisher removed from remote ")
                unpublish(publisher)
                publisherMap.remove(publisher.id)
                roomObservable.onLocalPublisherRemoved(publisher)
            } else {
                roomObservable.onRemotePublisherLeft(stream)
            }
        }
    }

    override fun toString(): String {
        return "Room(" +
                "roomState=" + roomState + ", " +
                "roomInfo=" + roomInfo + ", " +
                "streams=" + streamMap + ", " +
                "publishers=" + publisherMap + ", " +
                "subscribers=" + subscriberMap + ", " +
                "observers=" + roomObservable.observers.toList() + ", " +
                "licodeChannel=" + licodeChannel + ", " +
                "muteAllSubscribersAudio=" + subscribersAudioMuted + ", " +
                "muteAllSubscribersVideo=" + subscribersVideoMuted + ", " +
                "muteAllPublishersAudio=" + publishersAudioMuted + ", " +
                "muteAllPublishersVideo=" + publishersVideoMuted + ")"
    }

    /**
     * Turns signaling client events into room state and callbacks; join registers it.
     */
    internal class RoomChannelListener(private val room: RoomImpl) : RoomEventDispatcher() {
        /**
         * Accepted only while CONNECTING or RECONNECTING. roomInfo is set before onRoomEnter
         * fires, so observers reacting to it can already publish; a missing room type throws on
         * the non-null assertion.
         */
        override fun onRoomConnected(roomProperties: RoomProperties, streams: HashMap<String, Stream>) {
            if (room.roomState != RoomState.CONNECTING && room.roomState != RoomState.RECONNECTING)
                return
            coreAV.logger?.info(CoreLogger.ROOM, message = "channel connected, updating room details...")
            coreAV.logger?.debug(CoreLogger.ROOM, message = "with $roomProperties and ${streams.values}")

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

        /**
         * Ignored unless the room is CONNECTED; a stream id that is already known is logged and
         * dropped.
         */
        override fun onStreamAdded(stream: Stream) {
            if (room.roomState != RoomState.CONNECTED) return
            coreAV.logger?.info(CoreLogger.ROOM, message = "adding remote stream to room")
            coreAV.logger?.debug(CoreLogger.ROOM, message = "adding remote $stream")
            if (room.streamMap.containsKey(stream.streamId)) {
                coreAV.logger?.error(CoreLogger.ROOM, message = "this stream is already in the room")
                return
            }
            // IN CASE THE INCOMING REMOTE STREAM IS A STREAM RELATED TO A PUBLISHER MAP ENTRY, NOTIFY
            // THE LOCAL PUBLISHER HAS BEEN ADDED IN PLACE OF THAT REMOTE STREAM
            room.streamMap[stream.streamId] = stream
            room.publisherMap.forEach {
                if (it.value.stream.streamId == stream.streamId) {
                    coreAV.logger?.info(CoreLogger.ROOM, message = "Ignoring received remote stream for local publisher")
                    room.roomObservable.onLocalPublisherJoined(it.value)
                    return
                }
            }
            // ELSE NOTIFY A REMOTE PUBLISHER HAS JOINED
            room.roomObservable.onRemotePublisherJoined(stream)
        }

        /**
         * The lookup must run before the map removal, because onRemoteStreamRemoved finds the
         * stream in streamMap and returns early if it is gone.
         */
        override fun onStreamRemoved(streamId: String?) {
            coreAV.logger?.info(CoreLogger.ROOM, message = "removing stream from room")
            coreAV.logger?.debug(CoreLogger.ROOM, message = "$streamId")
            room.onRemoteStreamRemoved(streamId)
            room.streamMap.remove(streamId)
        }

        override fun onDisconnected() {
            // Only a CONNECTED or CONNECTING room fails when the network channel drops.
            if (room.roomState != RoomState.CONNECTED &&
                room.roomState != RoomState.CONNECTING
            ) return
            coreAV.logger?.error(CoreLogger.ROOM, message = "room failed - network channel disconnected")
            // The room ends FAILED; observers get the error and are then removed.
            room.disposeRoom(RoomState.FAILED, {
                room.roomObservable.apply {
                    onRoomError("Room got disconnected from network")
                    removeAllObservers()
                }
                coreAV.logger?.info(CoreLogger.ROOM, message = "room disposed")
            })
        }

        /**
         * Only a CONNECTED room moves to RECONNECTING. disposeRoom runs with reconnect=true, so
         * streams and channel stay, and onRoomConnected accepts RECONNECTING when the channel
         * returns.
         */
        override fun onConnecting() {//todo here we should handle also the connecting state
            if (room.roomState != RoomState.CONNECTED) return

            room.disposeRoom(RoomState.RECONNECTING, { room.roomObservable.onRoomReconnecting() }, true)
        }

        /**
         * Drops every known stream in any room state, unsubscribing or unpublishing the local
         * actors tied to them.
         */
        override fun onRoomReady() {
            coreAV.logger?.info(CoreLogger.ROOM, message = "removing all streams from room")
            room.streamMap.keys.forEach { room.onRemoteStreamRemoved(it) }
            room.streamMap.clear()
            return
        }

        /**
         * Fails the room from any state; disposeRoom returns early when the room is already FAILED
         * or DISPOSED.
         */
        override fun onRoomDisconnected(reason: String) {
            coreAV.logger?.error(CoreLogger.ROOM, message = "room error $reason")
            room.disposeRoom(RoomState.FAILED, {
                room.roomObservable.apply {
                    onRoomError(reason)
                    removeAllObservers()
                }
                coreAV.logger?.info(CoreLogger.ROOM, message = "room disposed")
            })
        }

        /**
         * Only forgets the stream, with no observer callback; a publisher's own failure is handled
         * by its connectionListener.
         */
        override fun onStreamFailed(streamId: String?) {
            coreAV.logger?.info(CoreLogger.ROOM, message = "Stream failed to connect")
            coreAV.logger?.debug(CoreLogger.ROOM, message = "Stream = $streamId failed.")
            room.streamMap.remove(streamId)
            return
        }

        /**
         * Ignores updates for streams owned by a local publisher or subscriber. For a known remote
         * stream it overwrites the audio, video and screenshare flags and tells observers; unknown
         * ids do nothing.
         */
        override fun onStreamConfigured(streamId: String, streamConfig: StreamConfig) {
            // TODO: MAYBE WE COULD REFACTOR THIS CHAIN OF IF/RETURN USING A COLLECTION OF VALIDATION ACTIONS.
            if (room.publishers.find { it.stream.streamId == streamId } != null) {
                coreAV.logger?.info(CoreLogger.ROOM, message = "Ignoring received onStreamUpdate for local publisher")
                return
            }

            if (room.subscribers.find { it.stream.streamId == streamId } != null) {
                coreAV.logger?.info(CoreLogger.ROOM, message = "Ignoring received onStreamUpdate for local subscriber")
                return
            }

            coreAV.logger?.info(CoreLogger.ROOM, message = "received update stream config")
            coreAV.logger?.debug(CoreLogger.ROOM, message = "stream that will be updated $streamId")
            room.streamMap[streamId]?.let {
                coreAV.logger?.info(CoreLogger.ROOM, message = "update stream config...")
                coreAV.logger?.debug(CoreLogger.ROOM, message = "new configuration = $streamConfig")
                it.isAudioMuted = streamConfig.audioMuted
                it.isVideoMuted = streamConfig.videoMuted
                it.isScreenshare = streamConfig.screen
                room.roomObservable.onRemotePublisherUpdateStream(it)
            }
        }
    }
}
