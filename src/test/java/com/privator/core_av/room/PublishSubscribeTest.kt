/*
 * Runs two members in one room against a LicodeServerStub that records each event it receives as a
 * name and payload and keeps the published streams. setUp joins A and B with tokens for different
 * host names and waits until both rooms are CONNECTED. tearDown destroys every Room before
 * stopping the server. The helpers read what the server received, find A's stream as B saw it, and
 * subscribe B with a view, waiting until the stream is ready to play.
 */
package com.privator.core_av.room

import app.publisher.LicodePublisher
import com.privator.core_av.Stream
import com.privator.core_av.TestActivity
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.publisher.PublisherState.DISPOSED
import com.privator.core_av.publisher.PublisherState.PUBLISHED
import com.privator.core_av.publisher.PublisherState.PUBLISHING
import com.privator.core_av.publisher.PublisherState.UN_PUBLISHED
import com.privator.core_av.publisher.PublisherState.UN_PUBLISHING
import com.privator.core_av.room.exceptions.RoomException
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberOperations
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.subscriber.VideoFpsQuality
import com.privator.core_av.subscriber.VideoResolutionQuality
import com.privator.core_av.view.PrivatorView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.webrtc.SessionDescription
import stubs.licode.LicodeServerStub
import java.util.concurrent.CopyOnWriteArrayList

/** Two participants in one room: A publishes its camera, B sees it and subscribes */
@RunWith(RobolectricTestRunner::class)
class PublishSubscribeTest {
    private val server = LicodeServerStub()
    private lateinit var activity: TestActivity
    private lateinit var a: Member
    private lateinit var b: Member
    /** The view B plays into; the SDK keeps it only weakly, so the test holds it as a layout would */
    private lateinit var view: PrivatorView

    @Before
    fun setUp() {
        setUpDevice()
        server.start()
        activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        a = Member(server.token("localhost")).apply { room.join() }
        b = Member(server.token("127.0.0.1")).apply { room.join() }
        waitFor("both to join") { a.room.roomState == RoomState.CONNECTED && b.room.roomState == RoomState.CONNECTED }
    }

    @After
    fun tearDown() {
        // Rooms are destroyed first, while the server is still running.
        Room.destroyAll()
        server.stop()
    }

    /**
     * The payload of each event with that name, in the order the server got them.
     */
    private fun sent(event: String) = server.received.filter { it.first == event }.map { it.second }
    /**
     * Keeps each signaling_message payload's msg map whose type matches; payloads without a msg
     * map are dropped.
     */
    private fun signaling(type: String) = sent("signaling_message").mapNotNull { (it as Map<*, *>)["msg"] as? Map<*, *> }.filter { it["type"] == type }
    private fun remoteStream(): Stream {
        waitFor("B to see A's stream") { b.events.values("onRemotePublisherJoined").isNotEmpty() }
        // Takes the latest stream B was told about.
        return b.events.values("onRemotePublisherJoined").last() as Stream
    }
    private fun subscribe(stream: Stream, options: PubSubOptions? = null): Pair<Subscriber, List<Stream>> {
        val ready = CopyOnWriteArrayList<Stream>()
        // Counted before subscribing, so the wait below looks for a new onLocalSubscriberAdded
        // rather than an earlier one.
        val added = b.events.values("onLocalSubscriberAdded").size
        view = PrivatorView(activity)
        // setView's callback hands over the stream once it can be played, and ready collects it.
        val subscriber = b.room.create(stream).addSubscribeObserver(b.events.subscriber).setView(view) { _, s -> ready += s }
        options?.let { subscriber.setOptions(it) }
        b.room.subscribe(subscriber)
        waitFor("B's stream to arrive") { b.events.values("onLocalSubscriberAdded").size > added && ready.isNotEmpty() }
        return subscriber to ready
    }

    @Test
    fun publishes() {
        // Adds a b=AS line after the video m-line: 123 in answers and 321 in offers, so the
        // asserts can tell which description was capped.
        val cap = object : AbstractBandwidthThrottlingStrategy() {
            override fun overrideSDPMaxBw(sessionDescription: SessionDescription) =
                SessionDescription(sessionDescription.type, sessionDescription.description.replace(Regex("(m=video[^\r\n]*\r?\n)"),
                    "$1b=AS:${if (sessionDescription.type == SessionDescription.Type.ANSWER) 123 else 321}\r\n"))
        }
        val publisher = publishCamera(activity, a.room, a.events) { it.setBandwidthThrottlingStrategy(cap) }
        waitFor("A to connect") { a.events.values("onLocalPublisherConnected") == listOf(true) }
        assertEquals(listOf(PUBLISHING, PUBLISHED), a.events.values("onLocalPublisherStateChanged"))
        // The stream id is the single key the server stored it under.
        assertEquals("${server.streams.keys.single()}", publisher.stream.streamId)
        assertEquals(publisher.stream.streamId, remoteStream().streamId)
        waitFor("A's own stream in the room") { a.events.values("onLocalPublisherJoined") == listOf(publisher) }
        assertTrue(signaling("offer").single()["sdp"].toString().contains("b=AS:321"))
        // the server's answer is capped too before it is set
        assertTrue((publisher as LicodePublisher).peerConnectionAgents.single().peerConnection!!.remoteDescription.description.contains("b=AS:123"))

        publisher.disableVideo(true)
        waitFor("B to see the mute") { b.events.values("onRemotePublisherUpdateStream").isNotEmpty() }
        // The one update B gets carries the video mute flag.
        assertTrue((b.events.values("onRemotePublisherUpdateStream").single() as Stream).isVideoMuted)
        assertEquals(listOf(true), a.events.values("onLocalPublisherVideoMuted"))

        // Room-wide mutes act at once on the publisher's stream flags and on its audio tracks'
        // enabled state.
        a.room.muteAllPublishersAudio(true)
        assertTrue(publisher.stream.isAudioMuted && publisher.stream.mediaStream!!.audioTracks.none { it.enabled() })
        a.room.muteAllPublishersVideo(false)
        assertFalse(publisher.stream.isVideoMuted)

        a.room.unpublish(publisher)
        waitFor("B to see A leave") { b.events.values("onRemotePublisherLeft").isNotEmpty() }
        // Unpublishing runs through UN_PUBLISHING and UN_PUBLISHED to DISPOSED, the connection
        // reports false, and the server drops the stream.
        assertEquals(listOf(PUBLISHING, PUBLISHED, UN_PUBLISHING, UN_PUBLISHED, DISPOSED), a.events.values("onLocalPublisherStateChanged"))
        assertEquals(listOf(true, false), a.events.values("onLocalPublisherConnected"))
        assertTrue(server.streams.isEmpty())
        // The room drops the publisher later, so the test waits for it.
        waitFor("A's room to drop it") { a.room.publishers.isEmpty() }
    }

    @Test
    fun subscribes() {
        val publisher = publishCamera(activity, a.room, a.events)
        val (subscriber, ready) = subscribe(remoteStream())
        assertEquals(listOf(SubscriberState.SUBSCRIBING, SubscriberState.SUBSCRIBED), b.events.values("onLocalSubscriberStateChanged"))
        assertEquals(listOf(subscriber), b.events.values("onLocalSubscriberAdded"))
        val local = publisher.stream.mediaStream!!
        val remote = ready.single().mediaStream!!
        // The track ids are the same on both sides, video first and then audio.
        assertEquals(local.videoTracks.map { it.id() } + local.audioTracks.map { it.id() }, remote.videoTracks.map { it.id() } + remote.audioTracks.map { it.id() })

        // a remote mute reaches the subscriber, not the room
        publisher.disableVideo(true)
        waitFor("B's subscriber to see the mute") { b.events.values("onLocalSubscriberVideoMuted") == listOf(true) }
        // Once B subscribes, a mute reaches its subscriber's tracks and event rather than
        // onRemotePublisherUpdateStream, as it did in publishes.
        assertTrue(remote.videoTracks.none { it.enabled() } && b.events.values("onRemotePublisherUpdateStream").isEmpty())
        b.room.muteAllSubscribersVideo(false)
        // muteAllSubscribersVideo(false) re-enables the remote tracks on B's side.
        assertTrue(remote.videoTracks.all { it.enabled() })

        subscriber.setQuality(VideoResolutionQuality.AUTO, VideoFpsQuality.AUTO)
        subscriber.disableAudio(true)
        // Waits for an updatestream signaling message and two streamUpdateConfig events from B.
        waitFor("the server to get both") { signaling("updatestream").isNotEmpty() && sent("streamUpdateConfig").size == 2 }
        assertTrue(remote.audioTracks.none { it.enabled() } && subscriber.isAudioDisabled)
        b.room.muteAllSubscribersAudio(false)
        assertTrue(remote.audioTracks.all { it.enabled() })

        a.room.unpublish(publisher)
        waitFor("B's subscriber to be removed") { b.events.values("onLocalSubscriberRemoved") == listOf(subscriber) }
        // When A unpublishes, B's subscriber is removed, disposed and dropped from the room.
        assertEquals(SubscriberState.DISPOSED, subscriber.state)
        assertTrue(b.room.subscribers.isEmpty())
    }

    @Test
    fun subscribeRules() {
        publishCamera(activity, a.room, a.events)
        val stream = remoteStream()
        waitFor("A's own stream in the room") { a.room.streams.isNotEmpty() }
        // A member subscribing to its own stream throws RoomException.
        assertThrows(RoomException::class.java) { a.room.subscribe(a.room.create(a.room.streams.single())) }

        // options asked before subscribing reach the server and the peer connection
        val (first, ready) = subscribe(stream, PubSubOptions(withAudio = true, withVideo = false).apply { muteStream = MuteStreamOption(audio = true) })
        val asked = sent("subscribe").single() as Map<*, *>
        // The options reach the server as video false and audioMuted true, and no video track
        // arrives.
        assertEquals(listOf(false, true), listOf(asked["video"], asked["audioMuted"]))
        assertTrue(ready.single().mediaStream!!.videoTracks.isEmpty())
        // Subscribing the same subscriber again, or a new one for an already subscribed stream,
        // throws.
        assertThrows(RoomException::class.java) { b.room.subscribe(first) }
        assertThrows(RoomException::class.java) { b.room.subscribe(b.room.create(stream)) }

        b.room.unsubscribe(first)
        // unsubscribe disposes at once; the server message, with the stream id as its payload,
        // follows later.
        assertEquals(SubscriberState.DISPOSED, first.state)
        waitFor("the server to get the unsubscribe") { sent("unsubscribe") == listOf(stream.streamId) }
        val (second, _) = subscribe(stream)
        waitFor("B to subscribe again") { second.state == SubscriberState.SUBSCRIBED }
        // disposed while subscribed, it ends its subscription too
        (second as SubscriberOperations).dispose()
        waitFor("the server to get the second unsubscribe") { sent("unsubscribe").size == 2 }
    }
}
