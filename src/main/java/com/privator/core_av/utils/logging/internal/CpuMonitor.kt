package com.privator.core_av.utils.logging.internal

import android.content.Context
import java.io.File

/**
 * Reads the CPU use from /proc/stat and the CPU frequency from the cpufreq files of /sys, in
 * percent; what can't be read counts as 0. Each read of [cpuUsageCurrent] takes a sample, and the
 * averages are over the samples taken.
 */
@Suppress("UNUSED_PARAMETER")
internal class CpuMonitor(context: Context) {

    /**
     * The previous sample's counters start at 0, so the first read measures use since boot.
     */
    private var lastTotal = 0L
    private var lastIdle = 0L
    private var usageSum = 0L
    private var frequencySum = 0L
    private var samples = 0

    /** CPU use since the previous read (since boot at the first) */
    val cpuUsageCurrent: Int
        get() {
            // "cpu  user nice system idle iowait irq softirq steal ..."; idle time is idle + iowait.
            val times = runCatching { File("/proc/stat").useLines { it.first() }.trim().split(Regex("\\s+")).drop(1).take(8).map { it.toLong() } }.getOrNull()
            val total = times?.sum() ?: 0L
            val idle = if (times != null && times.size > 4) times[3] + times[4] else 0L
            // E.g. total grew by 1000 and idle by 250: 100 * 750 / 1000 = 75. A failed read (total
            // 0) or counters that didn't grow give 0.
            val usage = if (total > lastTotal) (100 * (total - lastTotal - (idle - lastIdle)) / (total - lastTotal)).toInt() else 0
            // Stored even after a failed read, so the next sample measures from boot again.
            lastTotal = total
            lastIdle = idle
            usageSum += usage
            // Sampled here only, so both averages cover the same reads.
            frequencySum += frequencyScale()
            samples++
            return usage
        }

    /** Average CPU use over the samples */
    val cpuUsageAverage: Int
        get() = if (samples == 0) 0 else (usageSum / samples).toInt()

    /** Average of the cores' current frequency to their maximum over the samples */
    val frequencyScaleAverage: Int
        get() = if (samples == 0) 0 else (frequencySum / samples).toInt()

    private fun frequencyScale(): Int {
        // A folder that can't be listed gives 0.
        val cores = File("/sys/devices/system/cpu").listFiles { file -> file.name.matches(Regex("cpu\\d+")) } ?: return 0
        // E.g. 1200000 of 2400000 gives 50. A core with an unreadable file or a max of 0 throws
        // inside runCatching and is left out, not counted as 0.
        val scales = cores.mapNotNull { core -> runCatching { 100 * readFrequency(core, "scaling_cur_freq") / readFrequency(core, "cpuinfo_max_freq") }.getOrNull() }
        return if (scales.isEmpty()) 0 else scales.average().toInt()
    }

    private fun readFrequency(core: File, name: String) = File(core, "cpufreq/$name").readText().trim().toLong()
}
