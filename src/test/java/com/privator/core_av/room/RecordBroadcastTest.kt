/*
 * Drives a publisher's recording and broadcast requests against the in-process Licode server stub
 * and checks each outcome through one shared results list. Each test joins a room with a stub
 * token, publishes a camera through publishCamera, then calls start and stop on the publisher.
 * Both listener objects append to the same list, so the n-th entry is the n-th callback, whichever
 * feature produced it. setUp starts the stub before any token is made, and tearDown destroys every
 * room before stopping it.
 */
package com.privator.core_av.room

import com.privator.core_av.TestActivity
import com.privator.core_av.publisher.BroadcastingException
import com.privator.core_av.publisher.BroadcastingListener
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.publisher.RecordingException
import com.privator.core_av.publisher.RecordingListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.licode.LicodeServerStub
import java.util.concurrent.CopyOnWriteArrayList

/** Recording and broadcast of a published camera, which the server does in ROUTED rooms only */
@RunWith(RobolectricTestRunner::class)
class RecordBroadcastTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own stub and its
     * own empty results list.
     */
    private val server = LicodeServerStub()
    private lateinit var activity: TestActivity

    /** Each result as "ok <id> <running>" or "error <running> <message>" */
    private val results = CopyOnWriteArrayList<String>()
    /**
     * Both listeners write to results in the format described above. On error the id is left out,
     * so the expected strings never depend on it.
     */
    private val recording = object : RecordingListener {
        override fun onSuccess(recordingId: String, isRecording: Boolean) { results += "ok $recordingId $isRecording" }
        override fun onError(recordingId: String?, isRecording: Boolean, exception: RecordingException) { results += "error $isRecording ${exception.message}" }
    }
    private val broadcast = object : BroadcastingListener {
        override fun onSuccess(broadcastId: String, isBroadcasting: Boolean) { results += "ok $broadcastId $isBroadcasting" }
        override fun onError(broadcastId: String?, isBroadcasting: Boolean, exception: BroadcastingException) { results += "error $isBroadcasting ${exception.message}" }
    }

    @Before
    fun setUp() {
        // setUpDevice initialises the SDK, grants camera and microphone permissions and adds a
        // camera, all of which publishCamera relies on later.
        setUpDevice()
        server.start()
        activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // Room.get hands out one room per token from a shared registry, so destroying them all
        // keeps one test's rooms out of the next test.
        Room.destroyAll()
        server.stop()
    }

    /**
     * Returns the Member only once its room reports CONNECTED, so the caller can publish straight
     * away; waitFor fails after its default 15 s.
     */
    private fun joined(token: String) = Member(token).apply {
        room.join()
        waitFor("the room to connect") { room.roomState == RoomState.CONNECTED }
    }

    /**
     * Blocks until at least count results exist, then returns the count-th one (1-based). Results
     * are only appended, so next(1) called twice returns the same entry.
     */
    private fun next(count: Int): String {
        waitFor("result $count") { results.size >= count }
        return results[count - 1]
    }

    @Test
    fun recordsAndBroadcasts() {
        val member = joined(server.token())
        val publisher = publishCamera(activity, member.room, member.events)
        waitFor("the stream to be published") { publisher.state == PublisherState.PUBLISHED }

        publisher.startRecording(recording)
        // This call only waits for the server's answer, so that the stub's recording id can be
        // read before the assertion compares against it.
        next(1)
        // single() throws unless the stub holds exactly one recording at this point.
        val recordingId = "${server.recordings.keys.single()}"
        assertEquals(listOf("ok $recordingId true", recordingId), listOf(next(1), publisher.recordingId))
        publisher.stopRecording(recording)
        assertEquals("ok $recordingId false", next(2))
        assertTrue(server.recordings.isEmpty())

        publisher.startBroadcast(broadcast)
        // Index 3 because the two recording results stay in the list.
        next(3)
        val broadcastId = "${server.broadcasts.keys.single()}"
        assertEquals(listOf("ok $broadcastId true", broadcastId), listOf(next(3), publisher.broadcastId))
        publisher.stopBroadcast(broadcast)
        assertEquals("ok $broadcastId false", next(4))
        assertTrue(server.broadcasts.isEmpty())
    }

    @Test
    fun refusals() {
        val routed = joined(server.token())
        // prepare runs before room.publish. These two calls therefore happen before the publisher
        // is publishing, and they produce the first two expected errors.
        val publisher = publishCamera(activity, routed.room, routed.events) {
            it.startRecording(recording)
            it.stopRecording(recording)
        }
        // published but not yet given its stream id by the server
        publisher.startRecording(recording)
        publisher.startBroadcast(broadcast)
        // The order follows the calls: the two errors from prepare, then the two from the calls
        // made right after publish.
        assertEquals(listOf(
            "error false The recording can't be started, check that you have recording permissions and that the room is ROUTED!",
            "error false You are not recording!",
            "error false The recording can't be started, you are not yet fully connected!",
            "error false Publisher can't broadcast if is not publishing"), results)
        // Cleared so the relay room's errors are compared from the start of the list.
        results.clear()

        val relay = joined(server.token("127.0.0.1", room = "p2p", roomType = LicodeServerStub.RELAY))
        val peer = publishCamera(activity, relay.room, relay.events)
        // Two streams at the stub means the relay publisher has its stream id as well. The errors
        // below therefore differ from the "not yet fully connected" refusal above.
        waitFor("the stream id") { server.streams.size == 2 }
        peer.startRecording(recording)
        peer.startBroadcast(broadcast)
        assertEquals(listOf(
            "error false The recording can't be started, check that you have recording permissions and that the room is ROUTED!",
            "error false Broadcast not supported in this type of Room."), results)
    }
}
