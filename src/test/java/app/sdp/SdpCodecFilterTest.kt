/*
 * Tests SdpCodecFilter.applyCodecPreferences on a small SDP with one audio and one video m-line.
 * The chosen codec's payload type moves to the front of its m-line's format list, and the rest of
 * the text stays the same.
 */
package app.sdp

import app.sdp.SdpCodecFilter.CodecTrack.AudioCodecTrack
import app.sdp.SdpCodecFilter.CodecTrack.VideoCodecTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.webrtc.SessionDescription

class SdpCodecFilterTest {
    private val sdp = listOf(
        "v=0", "m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8", "a=rtpmap:111 opus/48000/2", "a=rtpmap:0 PCMU/8000", "a=rtpmap:8 PCMA/8000",
        "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98", "a=rtpmap:96 VP8/90000", "a=rtpmap:97 rtx/90000", "a=rtpmap:98 H264/90000"
    ).joinToString("\r\n", postfix = "\r\n")

    @Test
    fun movesThePreferredCodecsFirstInTheirMLines() {
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdp)
        val result = SdpCodecFilter().applyCodecPreferences(offer, AudioCodecTrack("PCMA"), VideoCodecTrack())
        assertEquals(SessionDescription.Type.OFFER, result.type)
        // PCMA is payload 8, so audio becomes 8 111 0. VideoCodecTrack() with no argument moves
        // 98, the H264 payload, to the front, so the rest keep their order as 96 97.
        assertEquals(sdp.replace("SAVPF 111 0 8", "SAVPF 8 111 0").replace("SAVPF 96 97 98", "SAVPF 98 96 97"), result.description)
        // Default audio codec opus is already first; an unknown codec leaves the description as it was.
        assertEquals(sdp, SdpCodecFilter().applyCodecPreferences(offer, AudioCodecTrack(), null).description)
        // With no audio track and a video codec absent from the SDP, the very same object comes
        // back.
        assertSame(offer, SdpCodecFilter().applyCodecPreferences(offer, null, VideoCodecTrack("AV1")))
    }
}
