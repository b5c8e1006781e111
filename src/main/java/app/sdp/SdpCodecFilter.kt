/*
 * Rewrites an SDP so that a chosen audio or video codec is listed first among the payload types of
 * its media line, which makes it the preferred codec in negotiation. applyCodecPreferences runs
 * preferCodec for audio and then for video, each pass feeding the next. Any exception, or a
 * missing match, returns the description unchanged.
 */
package app.sdp

import org.webrtc.SessionDescription
import java.util.regex.Pattern

class SdpCodecFilter {

    /**
     * name is the SDP media type matched against "m=" lines; codecToUse is the rtpmap encoding
     * name, which defaults to opus or H264.
     */
    sealed class CodecTrack(val name: String, val codecToUse: String) {

        class AudioCodecTrack(codec: String? = null) : CodecTrack("audio", codec ?: "opus")
        class VideoCodecTrack(codec: String? = null) : CodecTrack("video", codec ?: "H264")
    }

    private fun preferCodec(
        sessionDescription: SessionDescription,
        track: String,
        codec: String
    ): SessionDescription = runCatching {
        val sdp = sessionDescription.description

        val lines = sdp.split("\r\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val mLineIndex = lines.indexOfFirst { it.startsWith("m=$track") }
        if (mLineIndex == -1)
            return sessionDescription

        // A list with all the payload types with name codec.
        val codecPayloadTypes = mutableListOf<String>()

        // Collects the payload types of matching rtpmap lines anywhere in the SDP. Example:
        // "a=rtpmap:111 opus/48000/2" yields "111"; the name match is case-sensitive.
        Pattern.compile("^a=rtpmap:(\\d+) $codec(/\\d+)+[\r]?$").let { codecPattern ->
            lines.forEach { line ->
                codecPattern.matcher(line).let {
                    if (it.matches())
                        codecPayloadTypes.add(it.group(1))
                }
            }
        }

        if (codecPayloadTypes.isEmpty())
            return@runCatching sessionDescription

        // Reorder the codecs in the m-line accordingly.
        lines[mLineIndex] = reorderPayloadTypes(codecPayloadTypes, lines[mLineIndex]) ?: return@runCatching sessionDescription

        return SessionDescription(sessionDescription.type, lines.toList().joinToString(separator = "\r\n", postfix = "\r\n"))
    }.getOrElse { sessionDescription }

    /**
     * The first three tokens (media, port, protocol) stay, the preferred types follow in found
     * order, and the rest come after. Example: "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 9" with [111]
     * becomes "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9". Returns null when the line lists no payload
     * types.
     */
    private fun reorderPayloadTypes(preferredPayloadTypes: List<String>, mLine: String): String? {
        val elements = mLine.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val list = elements.toList()
        if (list.size <= 3) return null
        val header = list.subList(0, 3)
        val payloadTypes = ArrayList(list.subList(3, list.size))
        payloadTypes.removeAll(preferredPayloadTypes)
        val newPayloadTypes = mutableListOf<String>()
        newPayloadTypes.addAll(header)
        newPayloadTypes.addAll(preferredPayloadTypes)
        newPayloadTypes.addAll(payloadTypes)
        return newPayloadTypes.joinToString(" ")
    }

    fun applyCodecPreferences(sessionDescription: SessionDescription, audioCodecTrack: CodecTrack?, videoCodecTrack: CodecTrack?): SessionDescription {
        var finalSessionDescription: SessionDescription = sessionDescription
        audioCodecTrack?.let { finalSessionDescription = preferCodec(finalSessionDescription, it.name, it.codecToUse) }
        videoCodecTrack?.let { finalSessionDescription = preferCodec(finalSessionDescription, it.name, it.codecToUse) }
        return finalSessionDescription
    }
}
