/*
 * Builds one Metrics snapshot per call by combining Android system services (battery, memory,
 * power, display) with values parsed from sysfs and procfs text nodes. Per-core frequency ranges
 * are read once at construction, and the GPU back end and thermal zone lists are resolved lazily
 * on first use and then cached. CPU and KGSL usage are computed from counters saved by the
 * previous call. The first read therefore only primes those counters and reports a frequency-based
 * CPU estimate. Calls that touch this saved state go through the synchronized read, and the GPU
 * back end calls back into kgslUsage to reach the same state.
 */
package com.syrorio.metrics

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.view.Display
import java.io.File
import java.io.FileFilter
import kotlin.math.abs

/**
 * Reads device performance metrics: CPU usage (+ per-core clocks), GPU usage/clock,
 * die temperatures, battery power draw and memory. Usage percentages are computed as deltas
 * between consecutive [read] calls based on state kept in this object.
 *
 * Two GPU back ends: Qualcomm Adreno via KGSL nodes and Mali via a list of known
 * sysfs/procfs paths with a devfreq fallback for the clock. CPU usage prefers /proc/stat
 * but falls back to frequency-based estimation.
 */
class MetricsReader(context: Context) {
    /**
     * Only the application context is stored, so the sticky battery broadcast and system services
     * are not tied to a shorter-lived caller context.
     */
    private val appContext: Context = context.applicationContext
    private val batteryManager =
        appContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    private val activityManager =
        appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private val powerManager =
        appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val displayManager =
        appContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    /**
     * Frequency limits are read once in kHz; an unreadable node becomes 0, which makes the CPU
     * estimate skip that core.
     */
    private val coreCount: Int = Runtime.getRuntime().availableProcessors()
    private val coreMinFreq = LongArray(coreCount) { readLong(cpuPath(it, "cpuinfo_min_freq")) ?: 0L }
    private val coreMaxFreq = LongArray(coreCount) { readLong(cpuPath(it, "cpuinfo_max_freq")) ?: 0L }

    // Delta state between polls.
    private var lastStatTotal = 0L
    private var lastStatIdle = 0L
    /**
     * Last busy/total pair parsed from gpubusy, written only by kgslUsage; it stays null until the
     * first KGSL sample.
     */
    private var lastKgslBusy: Pair<Long, Long>? = null

    /**
     * The lazy delegate caches whatever detect returns, including null, so a GPU node that becomes
     * readable later is not picked up.
     */
    private val gpuSource: GpuSource? by lazy { GpuSource.detect() }
    private val cpuThermalZones: List<File> by lazy { findThermalZones(CPU_ZONE_HINTS) }
    private val gpuThermalZones: List<File> by lazy { findThermalZones(GPU_ZONE_HINTS) }

    /**
     * Synchronized because reading mutates the /proc/stat counters and, through the GPU back end,
     * lastKgslBusy.
     */
    @Synchronized
    fun read(): Metrics {
        // scaling_cur_freq is in kHz, so 1804800 becomes 1804 MHz; an unreadable core reads 0,
        // which the estimator ignores.
        val coreClocks = IntArray(coreCount) { ((readLong(cpuPath(it, "scaling_cur_freq")) ?: 0L) / 1000).toInt() }
        val (cpuUsage, estimated) = readCpuUsage(coreClocks)

        // With a null receiver this returns the current sticky ACTION_BATTERY_CHANGED intent
        // without registering anything, and it may be null.
        val battery = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val voltageUv = battery?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)?.takeIf { it > 0 }
        // The extra is in tenths of a degree, so 305 becomes 30.5; Int.MIN_VALUE is the absence
        // sentinel.
        val temperature = battery
            ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?.takeIf { it != Int.MIN_VALUE }
            ?.let { it / 10f }
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery is reported as charging too.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        // Capacity values outside 0..100, such as the unsupported sentinel, become null.
        val batteryPercent = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            .takeIf { it in 0..100 }

        val currentMa = readCurrentMa()
        val powerW = if (currentMa != null && voltageUv != null) {
            // abs drops the current's sign so charge and discharge both give positive power, e.g.
            // 500 and 4000 give 500 * 4000 / 1e6 = 2.0.
            abs(currentMa) * voltageUv / 1_000_000f
        } else {
            null
        }

        // MemoryInfo is filled in place; used memory is total minus available, converted from
        // bytes to MiB.
        val memInfo = ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
        val gpu = gpuSource

        return Metrics(
            timestamp = System.currentTimeMillis(),
            cpuUsage = cpuUsage,
            cpuUsageEstimated = estimated,
            cpuFreqsMhz = coreClocks,
            cpuMaxFreqMhz = (coreMaxFreq.maxOrNull() ?: 0L).toInt() / 1000,
            cpuTempC = maxZoneTemp(cpuThermalZones),
            gpuUsage = gpu?.readUsage(this),
            gpuFreqMhz = gpu?.readFreqMhz(),
            gpuTempC = maxZoneTemp(gpuThermalZones),
            batteryCurrentMa = currentMa,
            batteryVoltageV = voltageUv?.let { it / 1000f },
            powerW = powerW,
            batteryLevel = batteryPercent,
            batteryTempC = temperature,
            charging = charging,
            ramUsedMb = ((memInfo.totalMem - memInfo.availMem) / 1_048_576L).toInt(),
            ramTotalMb = (memInfo.totalMem / 1_048_576L).toInt(),
            refreshRateHz = displayManager.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate,
            thermalStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) powerManager.currentThermalStatus else null,
            thermalHeadroom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Passing 0 asks for current headroom; a NaN result is mapped to null.
                powerManager.getThermalHeadroom(0).takeUnless { headroom -> headroom.isNaN() }
            } else {
                null
            },
        )
    }

    /**
     * Reading gpuSource or the zone lists here can trigger their lazy detection before any read
     * call.
     */
    fun deviceInfo(): Map<String, Any?> = mapOf(
        "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
        "soc" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}"
        } else {
            Build.HARDWARE
        },
        "androidVersion" to Build.VERSION.RELEASE,
        "cores" to coreCount,
        "gpuSource" to gpuSource?.name,
        // Number of thermal zones matched by the CPU/GPU hints.
        "cpuThermalZones" to cpuThermalZones.size,
        "gpuThermalZones" to gpuThermalZones.size,
    )

    /**
     * Overall CPU utilisation from /proc/stat deltas. If the file is unreadable, has too few fields,
     * or no delta is available yet, falls back to an estimate derived from how far each core is
     * clocked between its min and max frequency.
     */
    private fun readCpuUsage(coreClocks: IntArray): Pair<Float?, Boolean> {
        val stat = readFirstLine("/proc/stat")
        if (stat != null && stat.startsWith("cpu ")) {
            // The aggregate line's label is dropped, leaving the tick columns (user, nice, system,
            // idle, iowait, ...) as numbers.
            val fields = stat.split(Regex("\\s+")).drop(1).mapNotNull { it.toLongOrNull() }
            if (fields.size >= 4) {
                val idle = fields[3] + (fields.getOrNull(4) ?: 0L) // idle + iowait
                val total = fields.sum()
                val deltaTotal = total - lastStatTotal
                val deltaIdle = idle - lastStatIdle
                // A zero previous total means no earlier sample exists, so this call only stores
                // the counters.
                val primed = lastStatTotal == 0L
                lastStatTotal = total
                lastStatIdle = idle
                // A non-positive delta (no ticks elapsed or counters went backwards) also falls
                // through to the estimate.
                if (primed || deltaTotal <= 0L) {
                    // First sample only primes the deltas; report an estimate meanwhile.
                } else {
                    // For example, deltaTotal 400 and deltaIdle 300 give 100 * 100 / 400 = 25%.
                    return (100f * (deltaTotal - deltaIdle) / deltaTotal).coerceIn(0f, 100f) to false
                }
            }
        }
        // Each core contributes its position between min and max clock, e.g. min 300, max 2000 and
        // current 1150 MHz give 0.5; the result is the mean times 100.
        var sum = 0f
        var counted = 0
        for (i in 0 until coreCount) {
            val minF = coreMinFreq[i] / 1000f
            val maxF = coreMaxFreq[i] / 1000f
            if (maxF <= minF || coreClocks[i] <= 0) continue
            sum += ((coreClocks[i] - minF) / (maxF - minF)).coerceIn(0f, 1f)
            counted++
        }
        // The flag is true even when no core qualified and the value is null.
        return (if (counted > 0) 100f * sum / counted else null) to true
    }

    /** Reads instantaneous battery current in mA; readings of 20000 or more are treated as microamps. */
    private fun readCurrentMa(): Float? {
        val api = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        // Int.MIN_VALUE means the property is unsupported and 0 is treated as no reading, so both
        // fall back to the sysfs node.
        if (api != Int.MIN_VALUE && api != 0) return normalizeCurrent(api.toLong())
        readLong("/sys/class/power_supply/battery/current_now")?.let { return normalizeCurrent(it) }
        return null
    }

    /**
     * Magnitudes below 20000 are kept as mA; e.g. -450000 becomes -450.0, and the sign is
     * preserved.
     */
    private fun normalizeCurrent(value: Long): Float =
        if (abs(value) < 20_000L) value.toFloat() else value / 1000f

    private fun findThermalZones(hints: List<String>): List<File> {
        val dir = File("/sys/class/thermal")
        // listFiles returns null when the directory can't be listed, which yields no zones.
        val zones = dir.listFiles(FileFilter { f -> f.name.startsWith("thermal_zone") }) ?: return emptyList()
        // A zone qualifies when its lowercased type contains any hint as a substring and its temp
        // node currently parses.
        return zones.filter { zone ->
            val type = readFirstLine(File(zone, "type").path)?.lowercase() ?: return@filter false
            hints.any { type.contains(it) } &&
                readLong(File(zone, "temp").path) != null
        }
    }

    /**
     * For example, 45000 becomes 45.0 while 45 stays 45.0; values outside 1..150 are dropped and
     * the hottest remaining zone wins, or null if none remain.
     */
    private fun maxZoneTemp(zones: List<File>): Float? =
        zones.mapNotNull { readLong(File(it, "temp").path) }
            // Thermal zones read millidegrees on most devices, plain degrees on some.
            .map { value -> if (value > 1000) value / 1000f else value.toFloat() }
            .filter { it in 1f..150f }
            .maxOrNull()

    /** gpubusy reports "busy total": usage over the interval between reads. */
    internal fun kgslUsage(busyLine: String): Float? {
        val parts = busyLine.trim().split(Regex("\\s+")).mapNotNull { it.toLongOrNull() }
        if (parts.size < 2) return null
        val busy = parts[0]
        val total = parts[1]
        val last = lastKgslBusy
        lastKgslBusy = busy to total
        val usage = when {
            // With no previous sample, or when total dropped below the saved one (a counter
            // reset), busy/total is taken as is; otherwise deltas are used, e.g. (100, 1000) then
            // (400, 2000) gives 300 * 100 / 1000 = 30%. An unchanged total gives null.
            total > 0 && (last == null || total < last.second) -> busy * 100f / total
            last != null && total - last.second > 0 ->
                (busy - last.first) * 100f / (total - last.second)
            else -> null
        }
        return usage?.coerceIn(0f, 100f)
    }

    /** GPU metrics back end. Vendor-specific sysfs layouts, detected once by readable paths. */
    sealed class GpuSource(val name: String) {
        /**
         * The reader is passed in so a back end can use the reader's saved KGSL counters.
         */
        abstract fun readUsage(reader: MetricsReader): Float?
        abstract fun readFreqMhz(): Int?

        companion object {
            // KGSL is checked first; the Mali branch needs a readable usage path, while the clock
            // path may be null.
            fun detect(): GpuSource? = when {
                File("/sys/class/kgsl/kgsl-3d0/gpubusy").canRead() ||
                    File("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage").canRead() -> Kgsl()
                else -> {
                    // Fixed clock paths are tried first, then the first devfreq node whose name
                    // contains "mali".
                    val freqPath = listOf(
                        "/sys/kernel/gpu/gpu_clock",
                        "/sys/devices/platform/mali.0/clock",
                    ).firstOrNull { File(it).canRead() } ?: findDevfreq("mali")
                    val usagePath = listOf(
                        "/sys/kernel/gpu/gpu_busy",
                        "/sys/devices/platform/mali.0/utilization",
                        "/sys/module/ged/parameters/gpu_loading",
                        "/proc/gpufreq/gpufreq_var_dump",
                    ).firstOrNull { File(it).canRead() && readFirstLine(it) != null }
                    if (usagePath != null) {
                        Generic(name = "mali", usagePath = usagePath, freqPath = freqPath)
                    } else null
                }
            }

            private fun findDevfreq(hint: String): String? {
                val node = File("/sys/class/devfreq").listFiles()
                    ?.firstOrNull { it.name.lowercase().contains(hint) } ?: return null
                val freq = File(node, "cur_freq")
                return if (freq.canRead()) freq.path else null
            }

            // For example, 585000000 and 585000 both give 585 and 585 stays 585; values from 10001
            // through 10000000 are treated as kHz.
            private fun hzToMhz(v: Long): Int = when {
                v > 10_000_000L -> (v / 1_000_000L).toInt() // raw Hz
                v > 10_000L -> (v / 1000L).toInt() // kHz
                else -> v.toInt() // already MHz
            }
        }

        class Kgsl : GpuSource("adreno") {
            private val base = "/sys/class/kgsl/kgsl-3d0"
            override fun readUsage(reader: MetricsReader): Float? {
                // readLong needs the whole trimmed line to be an integer, so a value like "45 %"
                // fails and gpubusy is used instead.
                readLong("$base/gpu_busy_percentage")?.let { return it.toFloat() }
                return readFirstLine("$base/gpubusy")?.let { reader.kgslUsage(it) }
            }

            /**
             * gpuclk is preferred, and devfreq/cur_freq is used only when gpuclk can't be parsed.
             */
            override fun readFreqMhz(): Int? =
                (readLong("$base/gpuclk") ?: readLong("$base/devfreq/cur_freq"))?.let(::hzToMhz)
        }

        class Generic(name: String, private val usagePath: String, private val freqPath: String?) :
            GpuSource(name) {
            override fun readUsage(reader: MetricsReader): Float? =
                readFirstLine(usagePath)?.let { line ->
                    Regex("\\d+").find(line)?.value?.toFloatOrNull()?.coerceIn(0f, 100f)
                }

            /**
             * With no clock path found at detection, the clock is always null.
             */
            override fun readFreqMhz(): Int? = freqPath?.let(::readLong)?.let(::hzToMhz)
        }
    }

    companion object {
        /**
         * Hints match as substrings of a zone's lowercased type.
         */
        private val CPU_ZONE_HINTS = listOf("cpu", "tsens", "soc", "mtktscpu", "apss", "big", "little")
        private val GPU_ZONE_HINTS = listOf("gpu", "mali")

        private fun cpuPath(core: Int, node: String) =
            "/sys/devices/system/cpu/cpu$core/cpufreq/$node"

        /**
         * Any exception, such as a missing node or denied permission, gives null, and an empty
         * file also gives null.
         */
        internal fun readFirstLine(path: String): String? =
            try {
                File(path).bufferedReader().use { it.readLine() }
            } catch (_: Exception) {
                null
            }

        /**
         * Surrounding whitespace is trimmed; any non-integer content gives null.
         */
        internal fun readLong(path: String): Long? = readFirstLine(path)?.trim()?.toLongOrNull()
    }
}
