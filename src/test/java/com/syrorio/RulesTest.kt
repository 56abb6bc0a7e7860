/*
 * Tests the rules behind the metrics and overlay in isolation. It covers the label, value, compact
 * text, fraction and severity that MetricFormatter gives per key; the average and peak clocks
 * Metrics derives; SettingsStore defaults, clamping and stored position; MetricsReader's CPU and
 * GPU usage math; and OverlayView's measured size for each style. Most cases start from one empty
 * Metrics value and change a single field, so each result comes from that one reading.
 */
package com.syrorio

import android.graphics.Color
import android.os.BatteryManager
import android.util.TypedValue
import android.view.View.MeasureSpec
import com.syrorio.metrics.MetricFormatter
import com.syrorio.metrics.MetricFormatter.HOT
import com.syrorio.metrics.MetricFormatter.OK
import com.syrorio.metrics.MetricFormatter.WARN
import com.syrorio.metrics.Metrics
import com.syrorio.metrics.MetricsReader
import com.syrorio.metrics.OverlayStyle
import com.syrorio.metrics.SettingsStore
import com.syrorio.overlay.OverlayView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A Metrics with no readings; tests copy it and set the single field under test.
     */
    private val none = Metrics(0, null, false, intArrayOf(), 0, null, null, null, null, null, null, null, null, null,
        false, 0, 0, null, null, null)
    private fun f(key: String, m: Metrics) = MetricFormatter.format(key, m)!!
    /**
     * Lists label, value, compact, fraction and severity, in that order.
     */
    private fun shown(key: String, m: Metrics) = f(key, m).let { listOf(it.label, it.value, it.compact, it.fraction, it.severity) }
    private fun overlay(json: String) = SettingsStore.parseOverlay(JSONObject(json))

    @Test
    fun formatterLabelsUnitsFractionsAndSeverityBounds() {
        // 70 percent gives the fraction 0.7 and a warning.
        assertEquals(listOf("CPU", "70%", "70%", 0.7f, WARN), shown("cpu", none.copy(cpuUsage = 70f)))
        // An estimated usage adds "~" to the label, and 90 percent is hot.
        assertEquals(listOf("CPU~", HOT), f("cpu", none.copy(cpuUsage = 90f, cpuUsageEstimated = true)).let { listOf(it.label, it.severity) })
        // A missing reading shows "--" with a fraction of 0 and no alarm.
        assertEquals(listOf("GPU", "--", "--", 0f, OK), shown("gpu", none))
        // 9.5 W gives the fraction 0.95, the same as dividing by 10 W.
        assertEquals(listOf("PWR", "9.50W", "9.5W", 0.95f, HOT), shown("power", none.copy(powerW = 9.5f)))
        // The same wattage while charging gets a charging label and is not flagged.
        assertEquals(listOf("PWR ⚡", OK), f("power", none.copy(powerW = 9.5f, charging = true)).let { listOf(it.label, it.severity) })
        // Level 10 is hot, 20 still warns and 21 is fine, so 20 falls inside the warning band.
        assertEquals(listOf(HOT, WARN, OK), listOf(10, 20, 21).map { f("battery", none.copy(batteryLevel = it)).severity })
        assertEquals(listOf("BAT T", "45°C", "45°", 0.45f, HOT), shown("batteryTemp", none.copy(batteryTempC = 45f)))
        // 59 is fine, 60 warns and 75 is hot, so both bounds are inclusive.
        assertEquals(listOf(OK, WARN, HOT), listOf(59f, 60f, 75f).map { f("cpuTemp", none.copy(cpuTempC = it)).severity })
        // Status 2 maps to the fraction 2/6; status 9 is out of range and shows "?" as hot.
        assertEquals(listOf("THERM", "Moderate", "MOD", 2 / 6f, WARN), shown("thermal", none.copy(thermalStatus = 2)))
        assertEquals(listOf(HOT, "?"), f("thermal", none.copy(thermalStatus = 9)).let { listOf(it.severity, it.value) })
        // 7168 of 8192 MB is 0.875 and shows as 7.0 GB.
        assertEquals(listOf("RAM", "7.0GB", "7.0G", 0.875f, WARN), shown("ram", none.copy(ramUsedMb = 7168, ramTotalMb = 8192)))
        // The value shows the peak core, 2400 MHz, and the fraction is 2400 / 3000 = 0.8.
        assertEquals(listOf("CPU CLK", "2.40GHz", "2.4G", 0.8f, OK), shown("cpuFreq", none.copy(cpuFreqsMhz = intArrayOf(1800, 2400), cpuMaxFreqMhz = 3000)))
        // With no maximum given, a clock of 1800 still gives 0.6, the same as dividing by 3000.
        assertEquals(0.6f, f("cpuFreq", none.copy(cpuFreqsMhz = intArrayOf(1800))).fraction, 1e-6f)
        // 500 MHz gives 0.5, the same as dividing by 1000.
        assertEquals(listOf("GPU CLK", "500MHz", "500", 0.5f, OK), shown("gpuFreq", none.copy(gpuFreqMhz = 500)))
        // The value keeps the minus sign, while the compact text and the fraction use the
        // magnitude: 1500 / 3000 = 0.5.
        assertEquals(listOf("CURR", "-1500mA", "1500", 0.5f, OK), shown("current", none.copy(batteryCurrentMa = -1500f)))
        // 150 Hz is capped at a fraction of 1.
        assertEquals(listOf("DISP", "150Hz", "150", 1f, OK), shown("refresh", none.copy(refreshRateHz = 150f)))
        // An unknown key gives null, which callers drop with mapNotNull.
        assertNull(MetricFormatter.format("bogus", none))
    }

    @Test
    fun averageAndPeakClocksSkipUnknownCores() {
        // Zero clocks count as unknown: (1800 + 2401) / 2 = 2100 in integer division, and the peak
        // is 2401. When every core is zero, both are null.
        val m = none.copy(cpuFreqsMhz = intArrayOf(1800, 0, 2401))
        assertEquals(listOf(2100, 2401), listOf(m.cpuAvgFreqMhz, m.cpuPeakFreqMhz))
        assertEquals(listOf(null, null), none.copy(cpuFreqsMhz = intArrayOf(0, 0)).let { listOf(it.cpuAvgFreqMhz, it.cpuPeakFreqMhz) })
    }

    @Test
    fun overlaySettingsDefaultsClampsStylesMetricsAndColours() {
        val d = overlay("{}")
        assertEquals(listOf(OverlayStyle.RINGS, SettingsStore.DEFAULT_OVERLAY_METRICS, 1000L, 1f, 0.55f, 12f),
            listOf(d.style, d.metrics, d.refreshMs, d.opacity, d.backgroundOpacity, d.textSizeSp))
        assertEquals(listOf(false, true, true, true, false, false, Color.WHITE, 0xFF7CF4C4.toInt()),
            listOf(d.horizontal, d.showLabels, d.colorCoding, d.multiColor, d.lockPosition, d.clickThrough, d.textColor, d.labelColor))
        // Values below range clamp to 250 ms, 0.1, 0 and 8 sp.
        val low = overlay("""{"refreshMs":1,"opacity":0,"backgroundOpacity":-1,"textSize":1}""")
        assertEquals(listOf(250L, 0.1f, 0f, 8f), listOf(low.refreshMs, low.opacity, low.backgroundOpacity, low.textSizeSp))
        // Values above range clamp to 10000 ms, 1, 1 and 24 sp.
        val high = overlay("""{"refreshMs":99999,"opacity":5,"backgroundOpacity":2,"textSize":99}""")
        assertEquals(listOf(10_000L, 1f, 1f, 24f), listOf(high.refreshMs, high.opacity, high.backgroundOpacity, high.textSizeSp))
        // Style names match without regard to case, as "Bars" shows.
        assertEquals(listOf(OverlayStyle.BARS, OverlayStyle.RINGS, OverlayStyle.MINIMAL, OverlayStyle.MODULAR),
            listOf("bars", "Bars", "minimal", "modular").map { overlay("""{"style":"$it"}""").style })
        // An explicit empty list stays empty, but a value that is not an array falls back to the
        // defaults.
        assertEquals(emptyList<String>(), overlay("""{"metrics":[]}""").metrics)
        assertEquals(SettingsStore.DEFAULT_OVERLAY_METRICS, overlay("""{"metrics":"cpu"}""").metrics)
        // An unparsable colour falls back to the default label colour.
        val colours = overlay("""{"textColor":"#FF0000","labelColor":"nope","layout":"horizontal"}""")
        assertEquals(listOf(Color.RED, 0xFF7CF4C4.toInt(), true), listOf(colours.textColor, colours.labelColor, colours.horizontal))
    }

    @Test
    fun storedSettingsFallBackOnBadJsonAndKeepThePositionApart() {
        // Stored JSON that cannot be parsed yields the default overlay settings at 24,120 and the
        // default widget settings.
        SettingsStore.writeJson(app, "{not json")
        assertEquals(SettingsStore.parseOverlay(JSONObject(), 24, 120), SettingsStore.overlay(app))
        assertEquals(listOf(SettingsStore.DEFAULT_WIDGET_METRICS, 15), SettingsStore.widget(app).let { listOf(it.metrics, it.refreshMinutes) })
        // refreshMinutes is clamped to the range 1 to 120.
        SettingsStore.writeJson(app, """{"widget":{"refreshMinutes":0}}""")
        assertEquals(1, SettingsStore.widget(app).refreshMinutes)
        SettingsStore.writeJson(app, """{"widget":{"refreshMinutes":500}}""")
        assertEquals(120, SettingsStore.widget(app).refreshMinutes)
        // The position is stored apart from the JSON, so writing new JSON afterwards keeps 5,6.
        SettingsStore.savePosition(app, 5, 6)
        SettingsStore.writeJson(app, """{"overlay":{"style":"bars"}}""")
        assertEquals(listOf(5, 6, OverlayStyle.BARS), SettingsStore.overlay(app).let { listOf(it.x, it.y, it.style) })
        SettingsStore.resetPosition(app)
        assertEquals(listOf(24, 120), SettingsStore.overlay(app).let { listOf(it.x, it.y) })
    }

    @Test
    fun readerEstimatesFromClocksThenKeepsKgslDeltas() {
        val reader = MetricsReader(app)
        // The core limits are 300_000 and 2_000_000, on the same scale as 1150 × 1000. The clock
        // then sits halfway: (1_150_000 − 300_000) / 1_700_000 = 0.5, which gives 50 percent,
        // marked as estimated.
        ReflectionHelpers.getField<LongArray>(reader, "coreMinFreq").fill(300_000)
        ReflectionHelpers.getField<LongArray>(reader, "coreMaxFreq").fill(2_000_000)
        // The first read has no /proc/stat delta yet, so it estimates how far each core is clocked.
        val clocks = IntArray(Runtime.getRuntime().availableProcessors()) { 1150 }
        val estimate: Pair<Float?, Boolean> = ReflectionHelpers.callInstanceMethod(reader, "readCpuUsage",
            ClassParameter.from(IntArray::class.java, clocks))
        assertEquals(50f to true, estimate)

        // The first sample is used as it stands: 300 / 1000 = 30.
        assertEquals(30f, reader.kgslUsage("300 1000"))
        // Later samples use differences from the one before: (800 − 300) / (2000 − 1000) = 50.
        assertEquals(50f, reader.kgslUsage("800 2000"))
        // An unchanged sample has a zero difference and gives null.
        assertNull(reader.kgslUsage("800 2000"))
        // Counters that went backwards are treated as a fresh start: 100 / 400 = 25.
        assertEquals(25f, reader.kgslUsage("100 400"))
        // Text that does not parse gives null.
        assertNull(reader.kgslUsage("busy"))
    }

    @Test
    fun batteryCurrentInMilliampsIsKept() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -450)
        // The shadowed value is kept as milliamps with its sign and is not rescaled.
        assertEquals(-450f, MetricsReader(app).read().batteryCurrentMa)
    }

    @Test
    fun overlayViewMeasuresEachStyleAndTheEmptyState() {
        // textSize 10 makes the view's layout unit equal to 10 sp in pixels; each size below adds
        // 1.2 units of padding.
        val unit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, app.resources.displayMetrics)
        fun size(json: String, keys: List<String>): List<Int> {
            val view = OverlayView(app)
            view.update(overlay(json), keys.map { f(it, none) })
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            return listOf(view.measuredWidth, view.measuredHeight)
        }
        val three = listOf("cpu", "gpu", "ram")
        val pad = 1.2f * unit
        // The minimal style gives two rows of 1.35 units each.
        assertEquals((2 * 1.35f * unit + pad).toInt(), size("""{"style":"minimal","textSize":10}""", three.take(2))[1])
        // Three vertical rings lay out two by two: each side is two cells plus a 0.7-unit gap.
        assertEquals(listOf(2 * 3.6f * unit + 0.7f * unit + pad, 2 * 4.75f * unit + 0.7f * unit + pad).map { it.toInt() },
            size("""{"style":"rings","textSize":10}""", three))
        // In horizontal layout, three rings sit in one row, with three cells and two gaps of 0.7
        // units.
        assertEquals(listOf(3 * 3.6f * unit + 1.4f * unit + pad, 4.75f * unit + pad).map { it.toInt() },
            size("""{"style":"rings","textSize":10,"layout":"horizontal"}""", three))
        // The bars style gives three rows of 1.45 units each.
        assertEquals((3 * 1.45f * unit + pad).toInt(), size("""{"style":"bars","textSize":10}""", three)[1])
        // Three modular tiles take two rows of 3.65 units, with a 0.45-unit gap between them.
        assertEquals((2 * 3.65f * unit + 0.45f * unit + pad).toInt(), size("""{"style":"modular","textSize":10}""", three)[1])
        val empty = size("""{"textSize":10}""", emptyList())
        // Even with no metrics, the view is 1.4 units tall and has a nonzero width.
        assertEquals((1.4f * unit + pad).toInt(), empty[1])
        assertTrue(empty[0] > pad)
    }
}
