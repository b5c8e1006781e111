/*
 * Publishes one local capture stream into a room over the signaling client it was given, and
 * tracks its lifecycle through PublisherState. setCapturer must come first: it adopts the
 * capturer's stream and builds the room user and the initial options. publish then asks the
 * channel to publish the stream, and markPublished builds a StreamPeerConnection for each peer
 * socket, either from a subscribe event in licodeListener or from a ROUTED publish success.
 * Handshake messages come in through handleHandshake to the agent with the matching peer socket
 * and go out through agentObserver to the channel. Capturer callbacks drive automatic publishing,
 * mute syncing and teardown, while fail and dispose end in finish, which drops the capturer, view,
 * agents and channel.
 */
package app.publisher

import app.call.peer.BasePeerConnection
import app.call.peer.StreamPeerConnection
import app.connection.observer.ConnectionState
import app.network.socket.LicodeSignalingClient
import app.network.socket.RoomEventDispatcher
import app.webrtc.listener.PeerConnectionAgentListener
import app.webrtc.listener.StreamListener
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.BaseUser
import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerState
import com.privator.core_av.capturer.isApplication
import com.privator.core_av.capturer.isScreen
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.publisher.BroadcastingException
import com.privator.core_av.publisher.BroadcastingListener
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObservable
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.publisher.PublisherState.DISPOSED
import com.privator.core_av.publisher.PublisherState.FAILED
import com.privator.core_av.publisher.PublisherState.PUBLISHED
import com.privator.core_av.publisher.PublisherState.PUBLISHING
import com.privator.core_av.publisher.PublisherState.UN_PUBLISHED
import com.privator.core_av.publisher.PublisherState.UN_PUBLISHING
import com.privator.core_av.publisher.RecordingException
import com.privator.core_av.publisher.RecordingListener
import com.privator.core_av.publisher.exceptions.PublisherException
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType.ROUTED
import com.privator.core_av.room.RoomUser
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.view.StreamView

import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The publisher registers itself as observer of every capturer passed to setCapturer. Each
 * capturer callback first compares capturer ids and ignores events from any capturer other than
 * the current one.
 */
internal class LicodePublisher constructor(override val user: BaseUser, @Transient var licodeChannel: LicodeSignalingClient?) : CapturerObserver<VideoController<*, *>, AudioController>, LocalPublisher {

    /**
     * A random UUID string made on first access. It is the only input to equals and hashCode, and
     * it is the key RoomImpl stores the publisher under.
     */
    override val id: String by lazy { UuidFactory() }

    /**
     * Construction requires the core singleton to be set already; the non-null assertion throws
     * otherwise.
     */
    @Transient
    private val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

    /**
     * Assigned in setCapturer from the capturer's stream; publish checks for a capturer before it
     * touches the stream.
     */
    override lateinit var stream: Stream

    /**
     * Moves from UN_PUBLISHED to PUBLISHING in publish, then to PUBLISHED in markPublished, and
     * back through UN_PUBLISHING in unpublish. FAILED and DISPOSED are set only by finish, and
     * they turn any later finish call into a logged no-op.
     */
    override var state: PublisherState = UN_PUBLISHED

    override val observers: List<PublisherObserver> get() = observable.observers

    @Transient
    var observable = PublisherObservable()

    override var options: PubSubOptions = PubSubOptions()

    /**
     * Holds one agent for each peer socket that subscribed to this stream. markPublished adds it,
     * handleHandshake finds it by peer socket, and it is removed when that peer unsubscribes.
     */
    @Transient
    var peerConnectionAgents = mutableListOf<BasePeerConnection>()

    @Transient
    override var capturer: Capturer<VideoController<*, *>, AudioController>? = null

    /**
     * Held weakly so the publisher does not keep the view alive; view returns null once the view
     * is collected or released.
     */
    @Transient
    var viewRef: WeakReference<StreamView>? = null

    override val view get() = viewRef?.get()

    var roomInfo: RoomInfo? = null

    override var recordingId: String? = null

    override var isRecording = false

    override var canRecord: Boolean = false

    override var canStartRecorder: Boolean = false

    override var broadcastId: String? = null

    override var isBroadcasting: Boolean = false

    /**
     * The last mute state pushed to the stream, or null when unknown. Null compares unequal to any
     * requested flag, so the first applyMute with a value always applies it.
     */
    private var audioMuted: Boolean? = null

    private var videoMuted: Boolean? = null

    /**
     * A null argument leaves that track alone. Example: with audioMuted=false and
     * videoMuted=false, applyMute(true, false) finds that only audio changed, disables the audio
     * track, stores true and fires onLocalPublisherAudioMuted.
     */
    private fun applyMute(audioMuted: Boolean? = null, videoMuted: Boolean? = null) {
        val areDifferentAudioMuted = audioMuted != null && this.audioMuted != audioMuted
        val areDifferentVideoMuted = videoMuted != null && this.videoMuted != videoMuted

        if (areDifferentAudioMuted || areDifferentVideoMuted) {
            // the stream is pushed to the channel only when a mute flag actually changed
            if (areDifferentAudioMuted && audioMuted != null) {
                stream.setAudioEnabled(!audioMuted)
                this.audioMuted = audioMuted
                observable.onLocalPublisherAudioMuted(this, audioMuted)
            }

            if (areDifferentVideoMuted && videoMuted != null) {
                stream.setVideoEnabled(!videoMuted)
                this.videoMuted = videoMuted
                observable.onLocalPublisherVideoMuted(this, videoMuted)
            }

            // One updateStreamConfig call covers both flags, so changing audio and video together sends
            // a single update.
            licodeChannel?.updateStreamConfig(stream)
        }
    }

    override fun addPublisherObserver(observer: PublisherObserver): Publisher {
        observable.addObserver(observer)
        return this
    }

    override fun removePublisherObserver(observer: PublisherObserver): Publisher {
        observable.removeObserver(observer)
        return this
    }

    /**
     * roomInfo is stored before any check, so a publish refused because capture has not started
     * can be retried by onCapturerStarted with the same room.
     */
    override fun publish(roomInfo: RoomInfo): Publisher {
        this.roomInfo = roomInfo

        // A missing capturer is the only case that throws; every later refusal returns this after
        // a log entry or an error callback.
        if (capturer == null) throw PublisherException("Please set a capturer for the publisher!!")

        if (licodeChannel?.state != ConnectionState.CONNECTED) {
            coreAV.logger?.warn(CoreLogger.PUBLISHER, message = "Call room.publish(Publisher) when the room has been connected, otherwise nothing will be streamed.")
            return this
        }

        // Only a publisher in UN_PUBLISHED starts a publish; repeated calls while PUBLISHING or
        // PUBLISHED return without effect.
        if (state != UN_PUBLISHED) return this

        if (capturer?.state == CapturerState.DESTROYED) {
            coreAV.logger?.warn(CoreLogger.PUBLISHER, message = "You have requested to publish, while the capturer is not running.")
            return this
        }

        if (capturer?.stream == null) {
            observable.onLocalPublisherError(this, "The capturer has been not be started yet!!!.")
            return this
        }

        if (stream.roomUser == null) {
            observable.onLocalPublisherError(this, "Failed to publish!")
            return this
        }

        // Recording is allowed only in ROUTED rooms; startRecording checks this flag.
        canRecord = ROUTED == roomInfo.roomType
        state = PUBLISHING
        observable.onLocalPublisherStateChanged(this, state)

        coreAV.logger?.info(CoreLogger.PUBLISHER, message = "publishing...")

        // connectionListener is registered only while publishing and is removed in unpublish; it
        // turns a failure of this stream into fail().
        licodeChannel?.addObserver(connectionListener)

        // Snapshots the stream's mute flags at publish time, so later applyMute calls compare
        // against what the stream actually holds.
        this.audioMuted = stream.isAudioMuted
        this.videoMuted = stream.isVideoMuted

        // The publish success callback passes readyToStream only for ROUTED rooms; otherwise
        // markPublished just records the streamId and the peer connection is built later by
        // onStreamSubscribed.
        licodeChannel?.publishStream(stream.roomUser!!, stream, roomInfo, { streamId -> markPublished(roomInfo.roomType == ROUTED, streamId) }, { error -> fail(error) })
        return this
    }

    /**
     * Registers as the capturer's observer, then adopts its stream. The stream is marked as
     * screenshare when the video source is a screen or an application, and it gets a RoomUser
     * copied from the user's profile fields. Its options take audio and video flags from whether
     * the capturer has each controller, plus the optional mute choice. Must run before publish and
     * before any method that reads stream.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <V : VideoController<*, *>, A : AudioController> setCapturer(capturer: Capturer<V, A>, muteOption: MuteStreamOption?): Publisher {
        capturer.addCapturerObserver(this as CapturerObserver<V, A>)
        this.capturer = capturer as Capturer<VideoController<*, *>, AudioController>

        val hasAudio = capturer.audio != null
        val hasVideo = capturer.video != null

        stream = capturer.stream
        stream.isScreenshare = capturer.video.isScreen() || capturer.video.isApplication()
        stream.roomUser = RoomUser().also {
            it.userAlias = user.userAlias
            it.firstName = user.firstName
            it.lastName = user.lastName
            it.email = user.email
            it.image = user.image
        }

        val pubSubOptions = PubSubOptions(hasAudio, hasVideo)
        pubSubOptions.muteStream = muteOption

        applyOptions(pubSubOptions)
        return this
    }

    /**
     * Runs only from PUBLISHING or PUBLISHED; any other state returns without effect. Detaching
     * both channel listeners and the capturer observer means that handshakes, subscribe events and
     * capturer starts no longer reach this publisher. It ends in UN_PUBLISHED.
     */
    override fun unpublish() {
        if (state != PUBLISHED && state != PUBLISHING) return
        state = UN_PUBLISHING
        observable.onLocalPublisherStateChanged(this, state)

        coreAV.logger?.info(CoreLogger.PUBLISHER, message = "publisher unpublishing...")

        licodeChannel?.unpublishStream(stream)
        licodeChannel?.removeObserver(connectionListener)
        licodeChannel?.removeObserver(licodeListener)

        capturer?.removeCapturerObserver(this)
        peerConnectionAgents.forEach { it.dispose() }

        observable.onLocalPublisherConnected(this, false)
        state = UN_PUBLISHED
        observable.onLocalPublisherStateChanged(this, state)
    }

    /**
     * Observers are removed inside the callback, after finish has reported DISPOSED, so they still
     * receive that last state change; a second call only logs.
     */
    override fun dispose() {
        finish(DISPOSED) {
            observable.removeAllObservers()
            coreAV.logger?.info(CoreLogger.PUBLISHER, message = "publisher disposed")
        }
    }

    /**
     * Registered in init at construction, so it hears channel events before publish is called;
     * unpublish removes it.
     */
    @Transient
    var licodeListener: RoomEventDispatcher = object : RoomEventDispatcher() {
        override fun onHandshake(licodeHandshakeMessage: LicodeHandshakeMessage) {
            super.onHandshake(licodeHandshakeMessage)
            handleHandshake(licodeHandshakeMessage)
        }

        // Fires for each peer that subscribes to a stream; ids other than this publisher's stream
        // are ignored. Each accepted event builds a new agent for peerSocket and sets PUBLISHED.
        override fun onStreamSubscribed(streamId: String, peerSocket: String) {
            coreAV.logger?.debug(CoreLogger.PUBLISHER, message = "onReadyToStream expected= ${stream.streamId} received=$streamId current state =$state")

            if (streamId != stream.streamId) return

            markPublished(true, streamId, peerSocket)
        }

        // Disposes only the agents bound to the departing peer socket and this stream id, then
        // reports UN_PUBLISHED.
        override fun onStreamUnsubscribed(streamId: String?, peerSocket: String) {
            if (state != PUBLISHING && state != PUBLISHED) return

            //dispose old peers
            val oldPeerConnectionAgent = peerConnectionAgents.filter { it.peerSocket == peerSocket && it.stream.streamId == streamId }
            oldPeerConnectionAgent.forEach { peer ->
                peer.dispose(false)
                peerConnectionAgents.remove(peer)
            }

            // update state
            state = UN_PUBLISHED
            observable.onLocalPublisherStateChanged(this@LicodePublisher, state)
        }
    }

    /**
     * Must stay after the declaration of licodeListener: property initializers and init blocks run
     * in source order, so an earlier init would register a listener that is still null.
     */
    init {
        licodeChannel?.addObserver(licodeListener)
    }

    /**
     * unpublish runs first, while licodeChannel is still set, so the channel is told to drop the
     * stream before finish nulls it. The error reaches observers only when finish actually clears,
     * so a repeated failure is not reported twice.
     */
    fun fail(reason: String) {
        unpublish()
        finish(FAILED) {
            observable.onLocalPublisherError(this, reason)
            observable.removeAllObservers()
        }
    }

    /**
     * Shared teardown for fail and dispose. When the state is already FAILED or DISPOSED it logs
     * and returns, and the callback does not run. Otherwise it nulls the channel, so every later
     * licodeChannel?. call does nothing, reports the final state and runs the callback last.
     */
    fun finish(finalState: PublisherState, callback: () -> Unit) {
        if (state == FAILED || state == DISPOSED) return coreAV.logger?.warn(CoreLogger.PUBLISHER, message = "Publisher already cleared") ?: Unit

        coreAV.logger?.info(CoreLogger.PUBLISHER, message = "clearing publisher...")

        releaseView()

        capturer = null

        peerConnectionAgents.clear()

        state = finalState
        canStartRecorder = false
        isRecording = false
        isBroadcasting = false
        canRecord = false
        recordingId = null

        licodeChannel = null
        observable.onLocalPublisherStateChanged(this@LicodePublisher, state)
        callback()
    }

    var connectionListener: RoomEventDispatcher = object : RoomEventDispatcher() {
        override fun onStreamFailed(streamId: String?) {
            super.onStreamFailed(streamId)
            // A failure of this publisher's own stream is treated as a failed connection and
            // tears the publisher down.
            if (streamId != stream.streamId) return
            coreAV.logger?.info(CoreLogger.PUBLISHER, message = "Publisher did not connect to room.")
            coreAV.logger?.debug(CoreLogger.PUBLISHER, message = "Publisher = ${this@LicodePublisher} did not connect to room.")
            fail("Publisher failed to connect to the room.")
        }
    }

    /**
     * A no-op stream listener handed to each new agent.
     */
    @Transient
    var agentListener: StreamListener = StreamListenerAdapter()

    /**
     * Receives events from every agent in peerConnectionAgents and turns them into connected and
     * disconnected callbacks for the publisher.
     */
    @Transient
    var agentObserver: PeerConnectionAgentListener = object : PeerConnectionAgentListener {
        // Reports connected while at most one agent is ready: with 0 or 1 ready agents the
        // callback fires, and with 2 or more it is skipped.
        override fun onHandshakeStarted(peerConnectionAgent: BasePeerConnection) {
            if (peerConnectionAgents.count { it.isReady } > 1) return
            observable.onLocalPublisherConnected(this@LicodePublisher, true)
        }

        // Agents that finish after the publisher has left PUBLISHING and PUBLISHED are disposed
        // and dropped; disconnected is reported only when no remaining agent is ready.
        override fun onHandshakeCompleted(peerConnectionAgent: BasePeerConnection) {
            if (state != PUBLISHING && state != PUBLISHED && peerConnectionAgents.contains(peerConnectionAgent)) {
                peerConnectionAgent.dispose()
                peerConnectionAgents.remove(peerConnectionAgent)
            }

            if (peerConnectionAgents.any { it.isReady }) return

            observable.onLocalPublisherConnected(this@LicodePublisher, false)
        }

        // Outgoing handshake messages from any agent are relayed to the channel; once finish has
        // nulled the channel they are dropped.
        override fun onHandshakeMessage(peerConnectionAgent: BasePeerConnection, licodeHandshakeMessage: LicodeHandshakeMessage) = licodeChannel?.sendHandshake(licodeHandshakeMessage) ?: Unit

        // Only ROUTED rooms fail the whole publisher when an agent's handshake fails; other room
        // types ignore it.
        override fun onHandshakeFailed(peerConnectionAgent: BasePeerConnection, reason: String) {
            if (roomInfo?.roomType == ROUTED) fail(reason) else return
        }
    }

    /**
     * streamId is stored in every case, so handleHandshake and onStreamSubscribed can match it
     * even when readyToStream is false. When ready, it allows recording to start and reuses the
     * given agent or builds one from the room's ICE servers and the current bandwidth strategy. It
     * then attaches the stream for peerSocket and tracks the agent.
     */
    fun markPublished(readyToStream: Boolean = false, streamId: String, peerSocket: String? = null, agent: StreamPeerConnection? = null) {
        stream.streamId = streamId

        if (!readyToStream) return coreAV.logger?.warn(CoreLogger.PUBLISHER, message = "Publisher is not yet ready to stream") ?: Unit

        canStartRecorder = true

        coreAV.logger?.info(CoreLogger.PUBLISHER, message = "published $stream")

        (agent
                ?: StreamPeerConnection(stream, roomInfo?.iceServers, false, false, bandwidthThrottlingStrategy, agentListener, agentObserver)).apply {
            addStream(this@LicodePublisher.stream, peerSocket)
            peerConnectionAgents.add(this)
        }

        // onLocalPublisherAdded fires only on the first move out of PUBLISHING. Later subscribers
        // of a stream that is already PUBLISHED add agents and repeat only the state change
        // callback.
        if (state == PUBLISHING) observable.onLocalPublisherAdded(this)

        state = PUBLISHED
        observable.onLocalPublisherStateChanged(this@LicodePublisher, state)
    }

    /**
     * Copies the options onto the stream; a missing muteStream leaves both tracks unmuted. Only
     * the stream fields change, with no mute callbacks or channel update.
     */
    fun applyOptions(pubSubOptions: PubSubOptions): Publisher {
        options = pubSubOptions
        stream.hasAudio = options.withAudio
        stream.hasVideo = options.withVideo
        stream.isAudioMuted = options.muteStream?.audio ?: false
        stream.isVideoMuted = options.muteStream?.video ?: false
        coreAV.logger?.debug(CoreLogger.PUBLISHER, message = "Changed publisher stream options $stream")
        return this
    }

    /**
     * If the capturer is already running the listener is told at once; otherwise onCapturerStarted
     * notifies it when capture begins.
     */
    override fun setView(view: StreamView, streamListener: OnStreamListener): Publisher {
        viewRef = WeakReference(view)
        this.streamListener = streamListener

        if (capturer?.isRunning == true) this.streamListener?.onReadyToPlay(view, stream)

        return this
    }

    /**
     * finish calls this during teardown to stop the view and forget both the view and the
     * listener.
     */
    override fun releaseView() {
        viewRef?.get()?.stop()
        streamListener = null
        viewRef = null
    }

    private var streamListener: OnStreamListener? = null

    /**
     * Read only when markPublished builds a new agent, so setting it later affects only agents
     * created afterwards.
     */
    private var bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy? = null

    override fun setBandwidthThrottlingStrategy(bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy): Publisher {
        this.bandwidthThrottlingStrategy = bandwidthThrottlingStrategy
        return this
    }

    /**
     * No-op without a capturer or an audio controller; disable=true mutes through applyMute, which
     * skips the update when the flag is unchanged.
     */
    override fun disableAudio(disable: Boolean) {
        if (capturer == null || capturer?.audio == null) return
        applyMute(disable, null)
    }

    /**
     * Same as disableAudio, for the video track.
     */
    override fun disableVideo(disable: Boolean) {
        if (capturer == null || capturer?.video == null) return
        applyMute(null, disable)
    }

    /**
     * Checks run in order: already recording (log only), a room that is not ROUTED, then no agent
     * set up yet by markPublished (canStartRecorder).
     */
    override fun startRecording(listener: RecordingListener) {

        if (isRecording) return coreAV.logger?.warn(CoreLogger.PUBLISHER, message = "You are already recording!") ?: Unit

        if (!canRecord) return listener.onError(
                recordingId,
                isRecording,
                RecordingException("The recording can't be started, check that you have recording permissions and that the room is ROUTED!")
        )

        if (!canStartRecorder) return listener.onError(
                recordingId,
                isRecording,
                RecordingException("The recording can't be started, you are not yet fully connected!")
        )

        // Held weakly so a pending request does not keep the caller's listener alive; if the
        // listener is collected the result is dropped.
        val weakListener = WeakReference(listener)

        // Set before the request, so a second startRecording while this one is pending is
        // rejected; onError resets it.
        isRecording = true

        licodeChannel?.startRecorder(stream,
                onSuccess = {
                    recordingId = it
                    weakListener.get()?.onSuccess(recordingId!!, isRecording)
                },
                onError = {
                    isRecording = false
                    weakListener.get()?.onError(recordingId, isRecording, RecordingException(it))
                }
        )
    }

    /**
     * Requires isRecording and a recordingId. recordingId is cleared after the listener runs, on
     * success and on failure alike.
     */
    override fun stopRecording(listener: RecordingListener) {
        if (!isRecording) return listener.onError(recordingId, isRecording, RecordingException("You are not recording!"))

        val recId = recordingId
                ?: return listener.onError(recordingId, isRecording, RecordingException("Invalid recording identifier!"))

        val weakListener = WeakReference(listener)

        licodeChannel?.stopRecording(recId,
                onSuccess = {
                    isRecording = false
                    weakListener.get()?.onSuccess(recordingId!!, isRecording)
                    recordingId = null
                },
                onFailed = {
                    weakListener.get()?.onError(recordingId, isRecording, RecordingException(it))
                    recordingId = null
                }
        )
    }

    /**
     * Requires a ROUTED room and the PUBLISHED state. isBroadcasting turns true only in the
     * success callback, and the listener is held strongly.
     */
    override fun startBroadcast(listener: BroadcastingListener) {
        if (isBroadcasting) return coreAV.logger?.warn(CoreLogger.PUBLISHER, message = "You are already broadcasting!") ?: Unit

        if (ROUTED != roomInfo?.roomType) {

            coreAV.logger?.error(CoreLogger.PUBLISHER, message = "You can broadcast only in ROUTED rooms.")

            return listener.onError(
                    broadcastId,
                    isBroadcasting,
                    BroadcastingException("Broadcast not supported in this type of Room.")
            )
        }

        if (state != PUBLISHED) return listener.onError(
                broadcastId,
                isBroadcasting,
                BroadcastingException("Publisher can't broadcast if is not publishing")
        )

        // The PUBLISHED check above means licodeChannel is non-null here, because finish both
        // nulls it and moves the state away from PUBLISHED.
        licodeChannel!!.startBroadcast(stream,
                onSuccess = {
                    broadcastId = it
                    isBroadcasting = true
                    listener.onSuccess(broadcastId!!, isBroadcasting)
                },
                onFailed = {
                    listener.onError(broadcastId, isBroadcasting, BroadcastingException(it))
                }
        )
    }

    /**
     * On success only isBroadcasting is cleared; broadcastId keeps the last id.
     */
    override fun stopBroadcast(listener: BroadcastingListener) {
        if (!isBroadcasting || broadcastId == null) return coreAV.logger?.warn(CoreLogger.PUBLISHER, message = "You are not broadcasting!") ?: Unit

        licodeChannel!!.stopBroadcast(broadcastId!!,
                onSuccess = {
                    isBroadcasting = false
                    listener.onSuccess(broadcastId!!, isBroadcasting)
                },
                onFailed = {
                    listener.onError(broadcastId, isBroadcasting, BroadcastingException(it))
                }
        )
    }

    /**
     * ----------- CAPTURER CALLBACK ----------
     */

    override fun onCapturerStarted(capturer: Capturer<VideoController<*, *>, AudioController>, stream: Stream) {
        // Ignores events from a capturer other than the current one, and events that arrive after
        // finish has cleared the capturer.
        if (this.capturer == null || this.capturer!!.id != capturer.id) return

        // Auto-publishes when an earlier publish stored roomInfo but stopped short of publishing;
        // the view listener is told first so playback can begin.
        if (state == UN_PUBLISHED && roomInfo != null) {
            viewRef?.get()?.let { streamListener?.onReadyToPlay(it, stream) }
            publish(roomInfo!!)
        }
    }

    override fun onCapturerResumed(capturer: Capturer<VideoController<*, *>, AudioController>) {
        if (this.capturer == null || this.capturer!!.id != capturer.id) return

        // A track counts as muted when its controller is STOPPED or disabled, and a missing
        // controller yields null, which applyMute ignores. Example: audio STOPPED and video
        // enabled gives applyMute(true, false).
        applyMute(
                capturer.audio?.run { state == AudioController.State.STOPPED || !audioEnabled },
                capturer.video?.run { state == VideoController.State.STOPPED || !videoEnabled }
        )
    }

    override fun onCapturerPaused(capturer: Capturer<VideoController<*, *>, AudioController>) {
        if (this.capturer == null || this.capturer!!.id != capturer.id) return

        // Pause computes the same flags as resume, so the stream follows the controllers either
        // way.
        applyMute(
                capturer.audio?.run { state == AudioController.State.STOPPED || !audioEnabled },
                capturer.video?.run { state == VideoController.State.STOPPED || !videoEnabled }
        )
    }

    override fun onCapturerError(capturer: Capturer<VideoController<*, *>, AudioController>, error: CapturerException) {
        if (this.capturer == null || this.capturer!!.id != capturer.id) return
        // Capturer errors end the publisher only once publishing has started; in UN_PUBLISHED they
        // are ignored.
        if (state != UN_PUBLISHED) fail(error.message ?: "Capturer error")
    }

    override fun onCapturerDestroyed(capturer: Capturer<VideoController<*, *>, AudioController>) {
        if (this.capturer == null || this.capturer!!.id != capturer.id) return

        // Destroying the capturer of an unpublished publisher leaves the publisher alive;
        // otherwise it unpublishes and then disposes.
        if (state == UN_PUBLISHED) return

        unpublish()
        dispose()
    }

    /**
     * Equal only to an instance of the same runtime class with the same id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Publisher

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "Publisher(id=$id, user=$user, stream=$stream, state=$state, observers=$observable, options=$options, roomInfo=$roomInfo, licodeChannel=$licodeChannel, peerConnectionAgents=$peerConnectionAgents, capturer=$capturer, displayView=$viewRef, bandwidthThrottlingStrategy=$bandwidthThrottlingStrategy)"
    }

    /**
     * Returns false when the publisher is in a terminal state or the message is for another
     * stream. Otherwise it routes the message to the agent with the same peer socket and returns
     * true, even if no agent matches.
     */
    fun handleHandshake(licodeHandshakeMessage: LicodeHandshakeMessage): Boolean {
        if (state == DISPOSED || state == FAILED) return false
        if (licodeHandshakeMessage.streamId != stream.streamId) return false
        coreAV.logger?.debug(CoreLogger.PUBLISHER, message = "Publisher received a licode message ${licodeHandshakeMessage.msg}")
        val peerConnectionAgent = peerConnectionAgents.find { it.peerSocket == licodeHandshakeMessage.peerSocket }
        peerConnectionAgent?.onHandshakeMessage(licodeHandshakeMessage)
        return true
    }

    /**
     * The empty StreamListener used as agentListener.
     */
    class StreamListenerAdapter : StreamListener {
        override fun onStreamAdded(stream: Stream) {}
        override fun onStreamRemoved(stream: Stream) {}
    }

    /**
     * A callable object, so the lazy id can call UuidFactory() for a fresh random UUID string.
     */
    internal object UuidFactory : (() -> String) {
        override fun invoke(): String = UUID.randomUUID().toString()
    }
}
