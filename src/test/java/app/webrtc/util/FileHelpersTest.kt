/*
 * Tests copyAssetToCache, File.toString(Charset) and Gson.fromJsonFile against Robolectric's
 * application context, reading back each result.
 */
package app.webrtc.util

import com.google.gson.Gson
import com.privator.core_av.networking.internal.models.Candidate
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class FileHelpersTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun copiesAnAssetToTheCacheAndReadsItBack() {
        // A text asset of the framework; the cache folder its path names must exist.
        val name = "geoid_map/README.md"
        File(ctx.cacheDir, "geoid_map").mkdirs()
        val file = copyAssetToCache(ctx, name)
        // The copy lands at cacheDir plus the asset's relative name, subfolder included, and that
        // File is returned.
        assertEquals(File(ctx.cacheDir, name), file)
        val expected = ctx.assets.open(name).use { it.readBytes() }
        assertArrayEquals(expected, file.readBytes())
        assertEquals(String(expected, Charsets.UTF_8), file.toString(Charsets.UTF_8))
        // A missing asset surfaces as an IOException with this fixed message.
        val e = assertThrows(IOException::class.java) { copyAssetToCache(ctx, "missing.bin") }
        assertEquals("Could not open file", e.message)
    }

    @Test
    fun gsonReadsAJsonFile() {
        val file = File(ctx.cacheDir, "c.json").apply { writeText("""{"sdpMLineIndex":1,"sdpMid":"é","candidate":"c"}""") }
        // The non-ASCII sdpMid shows that writing and reading agree on the encoding.
        assertEquals(Candidate(1, "é", "c"), Gson().fromJsonFile(file, Candidate::class.java))
        assertEquals(5, Gson().fromJsonFile(file.apply { writeText("5") }, Int::class.javaPrimitiveType!!))
        // An empty file yields null rather than an exception.
        assertNull(Gson().fromJsonFile(file.apply { writeText("") }, Candidate::class.java))
    }
}
