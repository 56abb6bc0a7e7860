/*
 * Maps a metric key plus a Metrics snapshot to a MetricValue holding a label, a long text, a
 * compact text, a 0–1 fill fraction and a severity level. format picks the branch by key.
 * Percentages and temperatures go through pctValue and tempValue, and the other keys build the
 * value inline. Every branch scales its fraction through frac. Thermal and battery decide severity
 * inline, and the clock, refresh and current keys always report OK. The object keeps no state, so
 * its functions can be called in any order.
 */
package com.syrorio.metrics

import kotlin.math.abs

/**
 * Turns raw [Metrics] into formatted [MetricValue]s. Thresholds and labels are decided here.
 * Accent colours keep a per-metric identity.
 */
object MetricFormatter {
  /**
   * Severity levels stored in MetricValue.severity, ordered so a higher number means a worse
   * reading.
   */
  const val OK = 0
  const val WARN = 1
  const val HOT = 2

  /** Per-metric accent colour; white for unknown keys. */
  fun accent(key: String): Int = when (key) {
    "cpu" -> 0xFF5AB8FF.toInt()
    "gpu" -> 0xFFB98CFF.toInt()
    "ram" -> 0xFF7CF4C4.toInt()
    "thermal" -> 0xFFFF6B8B.toInt()
    "battery" -> 0xFF4CD97B.toInt()
    "power" -> 0xFFFFC145.toInt()
    "refresh" -> 0xFF5AE0FF.toInt()
    "cpuTemp", "gpuTemp", "batteryTemp" -> 0xFFFF8A5B.toInt()
    "cpuFreq" -> 0xFF5AB8FF.toInt()
    "gpuFreq" -> 0xFFB98CFF.toInt()
    "current" -> 0xFFFFC145.toInt()
    else -> 0xFFFFFFFF.toInt()
  }

  /**
   * Only HOT and WARN have a colour, so OK and any other integer fall through to null.
   */
  fun severityColor(sev: Int): Int? = when (sev) {
    HOT -> 0xFFFF5A5F.toInt()
    WARN -> 0xFFFFC145.toInt()
    else -> null // no severity colour
  }

  /** Map a key to a formatted value, or null for an unknown key. Missing readings show as "--". */
  fun format(key: String, m: Metrics): MetricValue? = when (key) {
    "thermal" -> MetricValue(key, "THERM", thermalName(m.thermalStatus), thermalName(m.thermalStatus).take(3).uppercase(), frac(m.thermalStatus?.toFloat(), 6f), when (m.thermalStatus) { 0,1,null -> OK; 2,3 -> WARN; else -> HOT })
    "battery" -> { val b = m.batteryLevel; MetricValue(key, "BAT", b?.let { "$it%" } ?: "--", b?.let { "$it%" } ?: "--", frac(b?.toFloat(), 100f), if (b == null) OK else if (b <= 10) HOT else if (b <= 20) WARN else OK) }
    "cpu" -> pctValue(key, if (m.cpuUsageEstimated) "CPU~" else "CPU", m.cpuUsage, 70f, 90f)
    "gpu" -> pctValue(key, "GPU", m.gpuUsage, 70f, 90f)
    "ram" -> { val gb = m.ramUsedMb / 1024f; val pct = m.ramUsedMb * 100f / m.ramTotalMb.coerceAtLeast(1); MetricValue(key, "RAM", String.format("%.1fGB", gb), String.format("%.1fG", gb), pct / 100f, sev(pct, 80f, 92f)) }
    "power" -> MetricValue(key, if (m.charging) "PWR ⚡" else "PWR", m.powerW?.let { String.format("%.2fW", it) } ?: "--", m.powerW?.let { String.format("%.1fW", it) } ?: "--", frac(m.powerW, 10f), if (m.charging) OK else sev(m.powerW, 5f, 9f))
    "gpuFreq" -> MetricValue(key, "GPU CLK", m.gpuFreqMhz?.let { "${it}MHz" } ?: "--", m.gpuFreqMhz?.toString() ?: "--", frac(m.gpuFreqMhz?.toFloat(), 1000f), OK)
    "gpuTemp" -> tempValue(key, "GPU T", m.gpuTempC, 60f, 75f)
    "cpuFreq" -> MetricValue(key, "CPU CLK", m.cpuPeakFreqMhz?.let { String.format("%.2fGHz", it / 1000f) } ?: "--", m.cpuPeakFreqMhz?.let { String.format("%.1fG", it / 1000f) } ?: "--", frac(m.cpuPeakFreqMhz?.toFloat(), (m.cpuMaxFreqMhz.takeIf { it > 0 }?.toFloat() ?: 3000f)), OK)
    "cpuTemp" -> tempValue(key, "CPU T", m.cpuTempC, 60f, 75f)
    "refresh" -> MetricValue(key, "DISP", m.refreshRateHz?.let { String.format("%.0fHz", it) } ?: "--", m.refreshRateHz?.let { String.format("%.0f", it) } ?: "--", frac(m.refreshRateHz, 144f), OK)
    "current" -> MetricValue(key, "CURR", m.batteryCurrentMa?.let { String.format("%.0fmA", it) } ?: "--", m.batteryCurrentMa?.let { String.format("%.0f", abs(it)) } ?: "--", frac(m.batteryCurrentMa?.let { abs(it) }, 3000f), OK)
    "batteryTemp" -> tempValue(key, "BAT T", m.batteryTempC, 40f, 45f)
    else -> null
  }

  /**
   * Used for readings already in percent, so the long and compact texts are the same, e.g. 87.6
   * gives "88%" for both.
   */
  private fun pctValue(key: String, label: String, v: Float?, warn: Float, hot: Float) =
    MetricValue(key, label, v?.let { String.format("%.0f%%", it) } ?: "--", v?.let { String.format("%.0f%%", it) } ?: "--", frac(v, 100f), sev(v, warn, hot))

  /**
   * The fraction always scales against 100°C, whatever the thresholds are, so 45°C fills 0.45.
   */
  private fun tempValue(key: String, label: String, v: Float?, warn: Float, hot: Float) =
    MetricValue(key, label, v?.let { String.format("%.0f°C", it) } ?: "--", v?.let { String.format("%.0f°", it) } ?: "--", frac(v, 100f), sev(v, warn, hot))

  /**
   * A null reading counts as 0, and the result is clamped, so a power of 12W against a 10W max
   * gives 1.0 rather than 1.2.
   */
  private fun frac(v: Float?, max: Float): Float = ((v ?: 0f) / max).coerceIn(0f, 1f)

  /**
   * The thresholds are inclusive and the hot test comes first, so with 70/90 a value of 90 is HOT,
   * 70 is WARN and 69.9 is OK.
   */
  private fun sev(v: Float?, warn: Float, hot: Float): Int = when {
    v == null -> OK
    v >= hot -> HOT
    v >= warn -> WARN
    else -> OK
  }

  /**
   * Names the thermal status codes 0 to 6, returns "--" for null and "?" for any other value.
   */
  fun thermalName(status: Int?): String = when (status) {
    null -> "--"; 0 -> "None"; 1 -> "Light"; 2 -> "Moderate"; 3 -> "Severe"
    4 -> "Critical"; 5 -> "Emergency"; 6 -> "Shutdown"; else -> "?"
  }
}
