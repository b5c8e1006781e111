/*
 * Turns one batch of WebRTC stats reports into five text summaries keyed by InternalStatsTypes.
 * Each log call clears the shared builders, routes each report by type and id into sender,
 * receiver, bandwidth or connection text, and gathers frame rate, bitrates and CPU figures into
 * the encoder summary. Because the builders are instance fields, overlapping log calls on one
 * instance would mix their output.
 */
package com.privator.core_av.utils.logging.internal

import android.content.Context
import android.os.Build
import com.privator.core_av.utils.logging.InternalStatsTypes
import org.webrtc.StatsReport
import java.util.HashMap

/**
 * Stats logger that parses all stats from the peer connection
 *
 */
internal class InternalStatsLoggerParser(context: Context) {

    private var cpuMonitor: CpuMonitor? = null

    /**
     * These builders are reused across calls and cleared at the start of log, so they hold only
     * the latest batch.
     */
    var encoderStats: StringBuilder = StringBuilder(4 * 257)
    var senderStats: StringBuilder = StringBuilder(4 * 257)
    var receiverStats: StringBuilder = StringBuilder(4 * 257)
    var connectionStats: StringBuilder = StringBuilder(4 * 257)
    var bandWidthStats: StringBuilder = StringBuilder(4 * 257)

    init {
        // Below KitKat cpuMonitor stays null and the CPU line is left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            cpuMonitor = CpuMonitor(context)
    }
    /**
     * If a report repeats a value name, the later value wins.
     */
    private fun getReportMap(report: StatsReport): Map<String, String> {
        val reportMap = HashMap<String, String>()
        for (value in report.values)
            reportMap[value.name] = value.value
        return reportMap
    }

    fun log(stats: Array<StatsReport>): HashMap<InternalStatsTypes, String> {
        encoderStats.clear()
        senderStats.clear()
        receiverStats.clear()
        connectionStats.clear()
        bandWidthStats.clear()

        var fps: String? = null
        var targetBw: String? = null
        var actualBw: String? = null

        for (report in stats) {
            // Checks run in order and each match continues, so a report lands in at most one
            // buffer; an id containing both "send" and "recv" goes to sender.
            if (report.type == "ssrc" && report.id.contains("ssrc") && report.id.contains("send")) {
                val reportMap = getReportMap(report)
                val trackId = reportMap["googTrackId"]
                // If several send reports match this prefix, the last one sets fps.
                if (trackId != null && trackId.startsWith("ARDAMSv"))
                    fps = reportMap["googFrameRateSent"]

                senderStats.append(report.id).append("\n")
                for (value in report.values)
                    // Names lose "goog", so googFrameRateSent prints as FrameRateSent=30.
                    senderStats.append(value.name.replace("goog", "")).append("=").append(value.value).append("\n")
                continue
            }
            if (report.type == "ssrc" && report.id.contains("ssrc") && report.id.contains("recv")) {
                receiverStats.append(report.id).append("\n")
                for (value in report.values)
                    receiverStats.append(value.name.replace("goog", "")).append("=").append(value.value).append("\n")
                continue
            }
            if (report.id == "bweforvideo") {
                val reportMap = getReportMap(report)
                targetBw = reportMap["googTargetEncBitrate"]
                actualBw = reportMap["googActualEncBitrate"]
                bandWidthStats.append(report.id).append("\n")
                for (value in report.values)
                    // "Available" is also stripped, so googAvailableSendBandwidth would print as
                    // SendBandwidth.
                    bandWidthStats.append(value.name.replace("goog", "").replace("Available", "")).append("=").append(value.value).append("\n")
                continue
            }
            if (report.type == "googCandidatePair") {
                val reportMap = getReportMap(report)
                // A pair whose googActiveConnection is missing or not exactly "true" is skipped.
                if (reportMap["googActiveConnection"] != "true") continue
                connectionStats.append(report.id).append("\n")
                for (value in report.values)
                    connectionStats.append(value.name.replace("goog", "")).append("=").append(value.value).append("\n")
            }
        }

        // Each encoder line appears only when its value was found in this batch.
        fps?.let { encoderStats.append("Fps:  ").append(fps).append("\n") }
        targetBw?.let { encoderStats.append("Target BR: ").append(targetBw).append("\n") }
        actualBw?.let { encoderStats.append("Actual BR: ").append(actualBw).append("\n") }
        cpuMonitor?.let {
            encoderStats.append("CPU%: ")
                    .append(it.cpuUsageCurrent).append("/")
                    .append(it.cpuUsageAverage).append(". Freq: ")
                    .append(it.frequencyScaleAverage)
        }

        // A category with no matching report maps to an empty string.
        return hashMapOf(
                InternalStatsTypes.ENCODER to encoderStats.toString(),
                InternalStatsTypes.SENDER to senderStats.toString(),
                InternalStatsTypes.RECEIVER to receiverStats.toString(),
                InternalStatsTypes.CONNECTION to connectionStats.toString(),
                InternalStatsTypes.BANDWIDTH to bandWidthStats.toString()
        )
    }
}
