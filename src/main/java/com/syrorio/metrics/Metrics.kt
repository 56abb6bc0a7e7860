package com.syrorio.metrics

/**
 * Metrics collected on a single device. Values that could not be read are null.
 */
data class Metrics(
    val timestamp: Long,
    val cpuUsage: Float?,
    val cpuUsageEstimated: Boolean,
    val cpuFreqsMhz: IntArray,      // current freq per core (0 if unknown)
    val cpuMaxFreqMhz: Int,
    val cpuTempC: Float?,
    val gpuUsage: Float?,
    val gpuFreqMhz: Int?,
    val gpuTempC: Float?,
    val batteryCurrentMa: Float?,
    val batteryVoltageV: Float?,
    val powerW: Float?,
    val batteryLevel: Int?,
    val batteryTempC: Float?,
    val charging: Boolean,
    val ramUsedMb: Int,
    val ramTotalMb: Int,
    val refreshRateHz: Float?,
    val thermalStatus: Int?,
    val thermalHeadroom: Float?,
) {
    /** Average frequency across cores with a known frequency, or null if none is known. */
    val cpuAvgFreqMhz: Int?
        get() {
            // Zero marks a core with unknown frequency, so those entries are dropped rather than
            // averaged in: [1800, 0, 2400] gives 2100, not 1400.
            val nz = cpuFreqsMhz.filter { it > 0 }
            // The empty case returns null, since average() of nothing is NaN. toInt() truncates,
            // so 2100.5 becomes 2100.
            return if (nz.isEmpty()) null else nz.average().toInt()
        }

    /** Peak core frequency in MHz, or null if unknown. */
    val cpuPeakFreqMhz: Int?
        get() = cpuFreqsMhz.maxOrNull()?.takeIf { it > 0 }
}
