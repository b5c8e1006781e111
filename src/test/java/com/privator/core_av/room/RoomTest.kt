/*
 * Exercises the Room lifecycle against the Licode server stub: joining and leaving, the per-token
 * room registry, failure on refusal or disconnect, network logging of the signalling, and muting
 * of the shared audio device. Most tests build Members from stub tokens, wait on the main looper
 * for a state or an event, and then compare the recorded callback names or their last arguments.
 * setUp initialises the SDK and starts the stub; tearDown destroys every room before stopping the
 * stub, so no room outlives its test.
 */
package com.privator.core_av.room

import com.privator.android_common.logging.NetworkLogger
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.room.RoomState.CONNECTED
import com.privator.core_av.room.RoomState.CONNECTING
import com.privator.core_av.room.RoomState.DISPOSED
import com.privator.core_av.room.RoomState.DISPOSING
import com.privator.core_av.room.RoomState.FAILED
import com.privator.core_av.room.exceptions.RoomTokenException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.audio.JavaAudioDeviceModule
import stubs.licode.LicodeServerStub
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RoomTest {
    private val server = LicodeServerStub()

    @Before
    fun setUp() {
        setUpDevice()
        server.start()
    }

    @After
    fun tearDown() {
        Room.destroyAll()
        server.stop()
    }

    @Test
    fun joinsAndLeaves() {
        // The stream is already in the room before the join, so the member must report it as a
        // remote publisher right after entering.
        val present = server.addStream()
        val member = Member(server.token())
        member.room.join()
        waitFor("the room's streams") { member.events.values("onRemotePublisherJoined").isNotEmpty() }
        // Exact callback order: two state changes (CONNECTING, CONNECTED), then the room entry,
        // then the remote publisher.
        assertEquals(listOf("onRoomStateChanged", "onRoomStateChanged", "onRoomEnter", "onRemotePublisherJoined"), member.events.list.map { it.first })
        assertEquals(listOf(CONNECTING, CONNECTED), member.events.values("onRoomStateChanged"))
        // The stub's stream id is compared as a string, because the SDK's Stream holds it that
        // way.
        assertEquals("$present", (member.events.values("onRemotePublisherJoined").single() as Stream).streamId)
        assertEquals(RoomType.ROUTED, member.room.roomInfo?.roomType)

        // After leaving, the state list must have gained DISPOSING and DISPOSED, in that order,
        // after the two join states.
        member.room.leave()
        waitFor("the room to be left") { member.events.values("onRoomExit").isNotEmpty() }
        assertEquals(listOf(CONNECTING, CONNECTED, DISPOSING, DISPOSED), member.events.values("onRoomStateChanged"))
        assertEquals(DISPOSED, member.room.roomState)
        // The stub loses the client asynchronously, so this is waited on separately from
        // onRoomExit.
        waitFor("the server to lose the client") { server.clients.isEmpty() }
    }

    @Test
    fun oneRoomPerTokenJoinedOnce() {
        val token = server.token()
        // The same token string gives the same Room instance, even when wrapped in a new
        // RoomToken.
        val room = Room.get(RoomToken(token))
        assertSame(room, Room.get(RoomToken(token)))
        // A token for another host is a different key, so it gets its own room.
        val other = Room.get(RoomToken(server.token("127.0.0.1")))
        assertNotSame(room, other)

        room.join()
        // A second join throws both while the first is still connecting and after it has
        // connected.
        assertThrows(RoomTokenException::class.java) { room.join() }
        waitFor("the room to connect") { room.roomState == CONNECTED }
        assertThrows(RoomTokenException::class.java) { room.join() }

        // destroyAll disposes every room, including the one that was never joined, and empties the
        // registry. A later get for the same token then creates a new room.
        Room.destroyAll()
        assertEquals(listOf(DISPOSED, DISPOSED), listOf(room.roomState, other.roomState))
        assertTrue(Room.rooms.isEmpty())
        assertNotSame(room, Room.get(RoomToken(token)))
        waitFor("the server to lose the client") { server.clients.isEmpty() }
    }

    @Test
    fun refusedOrDroppedRoomFails() {
        // refuse = true makes the stub reject this token.
        val refused = Member(server.token(refuse = true))
        val dropped = Member(server.token("127.0.0.1"))
        refused.room.join()
        dropped.room.join()
        // One condition covers both rooms, so the disconnect below starts with the refused room
        // failed and the dropped one connected.
        waitFor("the refusal") { refused.room.roomState == FAILED && dropped.room.roomState == CONNECTED }
        assertEquals(listOf("Token refused"), refused.events.values("onRoomError"))
        assertEquals(listOf(CONNECTING, FAILED), refused.events.values("onRoomStateChanged"))

        // single() requires that only the dropped room's client is left at the stub, as the
        // refused one never got in.
        server.disconnect(server.clients.keys.single())
        waitFor("the room to fail") { dropped.room.roomState == FAILED }
        waitFor("the error") { dropped.events.values("onRoomError").size == 1 }
        assertEquals(listOf(CONNECTING, CONNECTED, FAILED), dropped.events.values("onRoomStateChanged"))
    }

    @Test
    fun networkLoggerSeesTheSignaling() {
        val seen = CopyOnWriteArrayList<String>()
        // The cast gives access to networkLogger, which the test sets here and clears in finally.
        val coreAV = PrivatorCoreAV.instance as PrivatorCoreAV
        coreAV.networkLogger = object : NetworkLogger {
            override fun onMessageSent(tag: String, message: String) { seen += "sent $message" }
            override fun onMessageReceived(tag: String, message: String) { seen += "received $message" }
            override fun onConnected(tag: String, url: String) { seen += "connected $url" }
            override fun onDisconnected(tag: String) { seen += "disconnected" }
            override fun onError(tag: String, message: String) { seen += "error $message" }
        }
        // The logger is cleared in finally, so a failing assertion cannot leave it installed on
        // the shared instance for later tests.
        try {
            val member = Member(server.token())
            member.room.join()
            waitFor("the room to connect") { member.room.roomState == CONNECTED }
            member.room.leave()
            // The first logged event is the connection to the stub's own port.
            assertEquals("connected http://localhost:${server.port}", seen.first())
            assertTrue(seen.toString(), "sent token" in seen && "received connect" in seen)
            // Some received message holds both "success" and the room id that roomInfo reports
            // after connecting.
            assertTrue(seen.toString(), seen.any { it.startsWith("received") && "\"success\"" in it && member.room.roomInfo!!.roomId!! in it })
            // the socket's own disconnect event may come before or after
            assertTrue(seen.toString(), seen.indexOf("disconnected") > seen.indexOf("sent token"))
        } finally {
            coreAV.networkLogger = null
        }
    }

    @Test
    fun mutesTheAudioDevice() {
        // The room is never joined: muting acts on the SDK's audio device module alone.
        val room = Room.get(RoomToken(server.token()))
        val module = (PrivatorCoreAV.instance as PrivatorCoreAV).mAudioModule as JavaAudioDeviceModule
        // Reads the module's private mute fields by reflection, because the assertions check the
        // device itself.
        fun muted(field: String) = JavaAudioDeviceModule::class.java.getDeclaredField(field).apply { isAccessible = true }.get(module)
        room.muteAudioAllActors(microphone = true, speaker = false)
        assertEquals(listOf(true, false), listOf(muted("microphoneMute"), muted("speakerMute")))
        // null leaves that side unchanged: from (true, false), (null, true) gives (true, true),
        // and then (false, null) gives (false, true).
        room.muteAudioAllActors(microphone = null, speaker = true)
        assertEquals(listOf(true, true), listOf(muted("microphoneMute"), muted("speakerMute")))
        room.muteAudioAllActors(microphone = false, speaker = null)
        assertEquals(listOf(false, true), listOf(muted("microphoneMute"), muted("speakerMute")))
    }
}
