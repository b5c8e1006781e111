/*
 * Tests the PrivatorCoreAV singleton and its Gson. The first test clears the static fields
 * initialized and instance by reflection, then builds one core with every dependency supplied. It
 * checks that later init calls return that core unchanged and that release shuts its executor, and
 * finally restores a default core for the tests that follow. The second test round-trips each
 * handshake message kind through the core's Gson and decodes a base64 room token.
 */
package com.privator.core_av

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.privator.android_common.logging.NetworkLogger
import com.privator.core_av.networking.internal.models.*
import com.privator.core_av.room.RoomToken
import com.privator.core_av.subscriber.VideoFpsQuality
import com.privator.core_av.subscriber.VideoResolutionQuality
import com.privator.core_av.utils.gson.AbstractSignalingMessageDeserializer
import com.privator.core_av.utils.gson.AbstractSignalingMessageSerializer
import com.privator.core_av.utils.logging.CoreLogger
import okhttp3.OkHttpClient
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.SessionDescription
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PrivatorCoreAVTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** Forgets the process-wide singleton, as before the app's first init. */
    private fun reset() = listOf("initialized" to false, "instance" to null).forEach { (name, value) ->
        PrivatorCoreAV::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    @Test
    fun initWithBuilderThenRelease() {
        // Starts with no singleton, so this test's Builder is the one that takes effect.
        reset()
        try {
            // Before any init, reading instance throws.
            assertThrows(Throwable::class.java) { PrivatorCoreAV.instance }
            val client = OkHttpClient()
            // Kept by setGson: both the handshake and the ByteArray adapters are TreeTypeAdapters.
            val gson = GsonBuilder()
                .registerTypeAdapter(AbstractHandshakeMessage::class.java, AbstractSignalingMessageSerializer())
                .registerTypeAdapter(AbstractHandshakeMessage::class.java, AbstractSignalingMessageDeserializer())
                .registerTypeHierarchyAdapter(ByteArray::class.java, JsonSerializer<ByteArray> { src, _, _ -> JsonPrimitive(String(src)) })
                .create()
            // Every log method does nothing; only the object's identity is checked below.
            val logger = object : CoreLogger(2) {
                override fun debug(tag: String, message: String) {}
                override fun info(tag: String, message: String) {}
                override fun verbose(tag: String, message: String) {}
                override fun warn(tag: String, message: String) {}
                override fun error(tag: String, message: String) {}
            }
            // A dynamic proxy implements NetworkLogger with every call returning null, again only
            // for identity.
            val net = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NetworkLogger::class.java)) { _, _, _ -> null } as NetworkLogger
            assertNull("a Gson without the SDK's adapters is ignored", PrivatorCoreAV.Builder(ctx).setGson(Gson()).mGson)
            // setGsonBuilder registers the SDK's adapters on the caller's builder in place, which
            // the next line shows by parsing with a Gson made from that builder.
            val gsonBuilder = GsonBuilder().also { PrivatorCoreAV.Builder(ctx).setGsonBuilder(it) }
            // The polymorphic deserializer picks OfferHandshakeMessage from the msg type "offer".
            assertTrue(gsonBuilder.create().fromJson("""{"msg":{"type":"offer","sdp":"v=0"}}""", LicodeHandshakeMessage::class.java).msg is OfferHandshakeMessage)

            // Only this first init builds a core; its Builder's parts are what the asserts below
            // find.
            val core = PrivatorCoreAV.init(PrivatorCoreAV.Builder(ctx).setHttpStack(client).setGson(gson)
                .setLogger(logger).setNetworkLogger(net)) as PrivatorCoreAV
            assertSame(core, PrivatorCoreAV.instance)
            // A later init with a bare Builder, and initWithDefaults, both return the existing
            // core and leave its parts as first set.
            assertSame(core, PrivatorCoreAV.init(PrivatorCoreAV.Builder(ctx)))
            assertSame(core, PrivatorCoreAV.initWithDefaults(ctx))
            assertSame(client, core.httpStack)
            assertSame(gson, core.gson)
            assertSame(logger, core.logger)
            assertSame(net, core.networkLogger)
            // release shuts down the core's executor service, after which it accepts no new tasks.
            core.release()
            assertTrue(core.executor.isShutdown)
        } finally {
            // Runs even when an assertion fails, so the process is left with a working default
            // singleton.
            reset()
            PrivatorCoreAV.initWithDefaults(ctx)
        }
    }

    /** The Builder's Gson reads and writes each handshake kind and a base64 room token as the signaling code does. */
    @Test
    fun sdkGsonReadsAndWritesHandshakesAndToken() {
        // initWithDefaults returns the existing core or makes one; either way its gson carries the
        // SDK adapters.
        val gson = PrivatorCoreAV.initWithDefaults(ctx).gson
        // Serializes and parses back, so each check covers both directions.
        fun roundTrip(m: LicodeHandshakeMessage) = gson.fromJson(gson.toJson(m), LicodeHandshakeMessage::class.java)

        // The streamId s1 survives, and the type "offer" selects OfferHandshakeMessage on the way
        // back.
        val offer = roundTrip(LicodeHandshakeMessage("s1", SessionDescription(SessionDescription.Type.OFFER, "v=0 offer"), "peer"))
        assertEquals("s1", offer.streamId)
        assertEquals("v=0 offer", (offer.msg as OfferHandshakeMessage).getSessionDescription().description)
        assertEquals(SessionDescription.Type.OFFER, (offer.msg as OfferHandshakeMessage).getSessionDescription().type)

        // The server's answer, under its own keys
        val answer = gson.fromJson("""{"peerId":"s1","mess":{"type":"answer","sdp":"v=0 answer"}}""", LicodeHandshakeMessage::class.java)
        assertEquals("s1", answer.streamId)
        assertEquals("v=0 answer", (answer.msg as AnswerHandshakeMessage).getSessionDescription().description)
        assertTrue(gson.toJson(answer).contains("\"type\":\"answer\""))

        val candidate = Candidate(0, "0", "candidate:1 1 udp 1 127.0.0.1 5000 typ host")
        assertEquals(candidate, (roundTrip(LicodeHandshakeMessage("s1", candidate)).msg as CandidateHandshakeMessage).candidate)

        // A quality update is written with type updatestream and reads back equal to the original.
        val quality = LicodeHandshakeMessage().apply {
            msg = QualityHandshakeMessage(QualityConfig(QualityLayer(VideoResolutionQuality.AUTO, VideoFpsQuality.AUTO)))
        }
        assertTrue(gson.toJson(quality).contains("\"type\":\"updatestream\""))
        assertEquals(quality.msg, roundTrip(quality).msg)

        val status = gson.fromJson("""{"streamId":"s1","mess":{"type":"started"}}""", LicodeHandshakeMessage::class.java)
        // The status type started is read into a ManyToManyHandshakeMessage holding that type, and
        // it is written back under the same type.
        assertEquals(ManyToManyHandshakeMessage("started"), status.msg)
        assertTrue(gson.toJson(status).contains("\"type\":\"started\""))

        // The token is this JSON encoded as base64 without line wraps.
        val json = """{"tokenId":"t1","host":"localhost:3001","secure":false,"signature":"sig","socketPath":"/licode"}"""
        val token = RoomToken(Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP))
        // secure false gives an http url built from host, and socket.io is appended to socketPath.
        assertEquals(listOf("t1", "localhost:3001", "sig", "http://localhost:3001", "/licode/socket.io", false),
            listOf(token.tokenId, token.host, token.signature, token.url, token.socketPath, token.secure))
    }
}
