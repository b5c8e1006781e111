/*
 * Tests ResponseAck, which ends a socket.io Ack call in either its success or its error callback,
 * and SocketResponseListener, which reads a socket event as a Gson type. Outcomes go into a
 * CopyOnWriteArrayList because the callbacks may run off the test thread. The main looper is idled
 * before the check so that posted callbacks have run.
 */
package app.network.socket

import android.os.Looper
import android.util.Base64
import app.connection.observer.SocketResponseListener
import com.google.gson.reflect.TypeToken
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.room.RoomToken
import io.socket.client.Ack
import org.junit.Assert.assertEquals
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ResponseAckTest {
    @Test
    fun eachAckEndsInExactlyOneOutcome() {
        val core = PrivatorCoreAV.initWithDefaults(RuntimeEnvironment.getApplication()) as PrivatorCoreAV
        val json = """{"tokenId":"t","host":"localhost:3001","secure":false,"signature":"s"}"""
        val client = LicodeSignalingClient(RoomToken(Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)))
        val outcomes = CopyOnWriteArrayList<String>()
        // 150 acts as the timeout here, judged by the 300 ms sleeps below that outlast it. A plain
        // reply calls the success lambda. A null first argument with a message calls the error
        // lambda with that message.
        fun ack(name: String) = ResponseAck(core, "stopRecorder", name, 150, client, { outcomes += "$name ok" }, client) { outcomes += "$name $it" }

        // called as socket.io calls an Ack
        (ack("answered") as Ack).call("done")
        (ack("refused") as Ack).call(null, "no such recording")
        // Never answered, so only the timeout can end it.
        ack("silent")
        // Answered 300 ms later, past the 150 timeout. The expected list holds only its timeout,
        // so the late reply adds no second outcome.
        ack("late").also { Thread.sleep(300) }.call("done")
        Thread.sleep(300)
        // Runs main-looper callbacks before comparing. Both lists are sorted because the order of
        // arrival isn't fixed.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("answered ok", "refused no such recording", "silent Server response timed out!!", "late Server response timed out!!").sorted(), outcomes.sorted())
    }

    @Test
    fun socketEventIsReadAsItsType() {
        PrivatorCoreAV.initWithDefaults(RuntimeEnvironment.getApplication())
        var read: Any? = null
        // The success lambda receives the parsed PublishedStreamDescription, so read becomes its
        // id "5". The error lambda would store whatever it was handed instead.
        SocketResponseListener("onAddStream", object : TypeToken<PublishedStreamDescription>() {}, { read = it.id }, { read = it })
            .call(JSONObject("""{"id":"5"}"""))
        assertEquals("5", read)
    }
}
