/*
 * Tests ResolutionMatcher targeting 720x1280. A 1080x1920 screen of the same shape maps exactly.
 * Four other screens, one of them landscape, must map to multiples of 16 that keep their aspect
 * ratio.
 */
package app.capture.screen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ResolutionMatcherTest {
    @Test
    fun findsAMultipleOf16NearTheTargetKeepingTheInputShape() {
        val matcher = ResolutionMatcher(720, 1280)
        assertEquals(ResolutionMatcher.Resolution(720, 1280), matcher.findBestResolution(1080, 1920))
        for ((w, h) in listOf(1080 to 2340, 1440 to 3200, 1200 to 1920, 1920 to 1080)) {
            val best = matcher.findBestResolution(w, h)
            assertTrue("$best", best.width % 16 == 0 && best.height % 16 == 0)
            assertEquals("$best for ${w}x$h", w / h.toFloat(), best.aspectRatio, 0.02f)
            // 960 is sqrt(720*1280), the target's mean side; the 15% tolerance accepts 816 to
            // 1104.
            assertEquals("$best for ${w}x$h", 960f, Math.sqrt(best.width * best.height.toDouble()).toFloat(), 960 * 0.15f)
        }
    }
}
