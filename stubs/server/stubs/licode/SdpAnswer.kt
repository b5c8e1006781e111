// Stand-in for the Licode signaling server, for the tests and the example: the SDP answers it computes.
package stubs.licode

import kotlin.random.Random

/**
 * Writes the answer a Licode media server gives to an SDP offer.
 */
internal object SdpAnswer {
    private val directions = listOf("sendrecv", "sendonly", "recvonly", "inactive")
    private val transport = listOf("a=ice-ufrag:", "a=ice-pwd:", "a=fingerprint:", "a=setup:", "a=ice-options:")
    private val tracks = listOf("a=msid:", "a=ssrc:", "a=ssrc-group:")
    private val dropped = transport + tracks + listOf("a=candidate:", "a=end-of-candidates", "a=rid:", "a=simulcast:")

    /**
     * Answers [offer] m-line by m-line, the direction turned round (sendonly <-> recvonly, the
     * others stay), with the server's own ICE and DTLS lines. A section that sends carries the
     * tracks of the same kind in [source] (the publisher's offer) or, with no source, tracks named
     * after [label] for the [kinds] given.
     */
    fun answer(offer: String, source: String?, label: String, kinds: Set<String>): String {
        val sections = sections(offer)
        val sourceMedia = source?.let { sections(it).drop(1) }
        val media = ArrayList<String>()
        val streamIds = LinkedHashSet<String>()
        sections.drop(1).forEachIndexed { i, section ->
            val kind = kindOf(section)
            val direction = directionOf(section)
            val answered = mapOf("sendonly" to "recvonly", "recvonly" to "sendonly")[direction] ?: direction
            media += section.filter { it.removePrefix("a=") !in directions && dropped.none(it::startsWith) }
            val setup = (section + sections[0]).firstOrNull { it.startsWith("a=setup:") }
            // Every answer of this stub carries the same ICE credentials and DTLS fingerprint,
            // where a Licode server uses its own for each connection.
            media += listOf("a=ice-ufrag:stub", "a=ice-pwd:stubstubstubstubstubstub", FINGERPRINT,
                if (setup == "a=setup:active") "a=setup:passive" else "a=setup:active")
            if (kind == "application") return@forEachIndexed
            media += "a=$answered"
            if (answered != "sendonly" && answered != "sendrecv") return@forEachIndexed
            // the n-th section of a kind sends what the n-th section of that kind in the source sends
            val nth = sections.drop(1).take(i).count { kindOf(it) == kind }
            val from = sourceMedia?.filter { kindOf(it) == kind }?.getOrNull(nth)
            val lines = when {
                sourceMedia == null -> if (kind in kinds) synthetic(label, kind, i) else emptyList()
                from == null || directionOf(from) !in listOf("sendonly", "sendrecv") -> emptyList()
                else -> from.filter { line -> tracks.any(line::startsWith) }.ifEmpty { synthetic(label, kind, i) }
            }
            media += lines
            lines.forEach { line ->
                if (line.startsWith("a=msid:")) streamIds += line.removePrefix("a=msid:").substringBefore(' ')
                else if (line.startsWith("a=ssrc:") && " msid:" in line) streamIds += line.substringAfter(" msid:").substringBefore(' ')
            }
        }
        val session = sections[0].filter { line -> transport.none(line::startsWith) }.map { line ->
            when {
                line.startsWith("o=") -> "o=- ${Random.nextLong(1, Long.MAX_VALUE)} 2 IN IP4 127.0.0.1"
                line.startsWith("a=msid-semantic") -> "a=msid-semantic: WMS" + streamIds.joinToString("") { " $it" }
                else -> line
            }
        }
        return (session + media).joinToString("\r\n", postfix = "\r\n")
    }

    /** The session part, then one list of lines per m-line. */
    private fun sections(sdp: String): List<List<String>> {
        val sections = mutableListOf(mutableListOf<String>())
        sdp.split("\n").map { it.trimEnd('\r') }.filter { it.isNotEmpty() }.forEach {
            if (it.startsWith("m=")) sections += mutableListOf<String>()
            sections.last() += it
        }
        return sections
    }

    private fun kindOf(section: List<String>) = section[0].removePrefix("m=").substringBefore(' ')

    private fun directionOf(section: List<String>) =
        section.firstOrNull { it.removePrefix("a=") in directions }?.removePrefix("a=") ?: "sendrecv"

    /** One track of [kind] in the media stream [label]. */
    private fun synthetic(label: String, kind: String, index: Int): List<String> {
        val track = "$label-$kind$index"
        val ssrc = 1000 + (label.hashCode() and 0xffff) * 16 + index
        return listOf("a=msid:$label $track", "a=ssrc:$ssrc cname:$label", "a=ssrc:$ssrc msid:$label $track")
    }

    private const val FINGERPRINT = "a=fingerprint:sha-256 " +
        "5A:4B:3C:2D:1E:0F:5A:4B:3C:2D:1E:0F:5A:4B:3C:2D:1E:0F:5A:4B:3C:2D:1E:0F:5A:4B:3C:2D:1E:0F:5A:4B"
}
