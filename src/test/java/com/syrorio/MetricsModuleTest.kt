/*
 * Exercises the SyrorioNative module through its promise methods. It checks metrics built from
 * shadowed battery, thermal and memory state, the device info keys, and settings that are saved,
 * read back and pushed to a home-screen widget.
 */
package com.syrorio

import android.os.Build
import android.widget.TextView
import com.syrorio.bridge.SyrorioModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetricsModuleTest {

    @Test
    fun metricsComeFromTheDeviceAndProcStat() {
        val native = module<SyrorioModule>("SyrorioNative")
        setBattery(80, 4000, 1500, 352, charging = true)
        setThermal(3, 0.4f)
        setMemory(8192, 3072)
        val first = call(native::getMetrics).map
        // 6.0 W is the asserted 4.0 V times the asserted 1500 mA, that is 4.0 × 1.5 A.
        assertEquals(6.0, first["powerW"] as Double, 1e-4)
        assertEquals(4.0, first["batteryVoltageV"] as Double, 1e-4)
        assertEquals(1500.0, first["batteryCurrentMa"])
        assertEquals(35.2, first["batteryTempC"] as Double, 1e-4)
        assertEquals(listOf(80.0, true, 3.0), listOf(first["batteryLevel"], first["charging"], first["thermalStatus"]))
        // 5120 is 8192 minus 3072.
        assertEquals(listOf(5120, 8192), listOf(first["ramUsedMb"], first["ramTotalMb"]))
        assertEquals(60.0, first["refreshRateHz"])
        // The first call has no earlier CPU sample to compare with, so its usage is marked as
        // estimated.
        assertEquals(true, first["cpuUsageEstimated"])
        // Waits so that the CPU counters can move; the second call then computes usage from the
        // difference between two samples.
        Thread.sleep(100)
        val second = call(native::getMetrics).map
        assertEquals(false, second["cpuUsageEstimated"])
        assertTrue((second["cpuUsage"] as Double) in 0.0..100.0)
    }

    @Test
    fun deviceInfoNamesModelAndroidAndCores() {
        val info = call(module<SyrorioModule>("SyrorioNative")::getDeviceInfo).map
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", info["model"])
        assertEquals(Build.VERSION.RELEASE, info["androidVersion"])
        assertEquals(Runtime.getRuntime().availableProcessors(), info["cores"])
        assertTrue(info.keys.containsAll(listOf("soc", "gpuSource", "cpuThermalZones", "gpuThermalZones")))
    }

    @Test
    fun savedSettingsReadBackAndRefreshTheWidget() {
        val native = module<SyrorioModule>("SyrorioNative")
        val id = addWidget()
        val json = """{"widget":{"metrics":["ram"]}}"""
        call { native.saveSettings(json, it) }
        // The settings come back as the exact string that was saved.
        assertEquals(json, call(native::getSettings).value)
        // The widget refresh does not happen within the save call, so the test polls until the
        // label shows.
        eventually { widgetView(id)?.requireViewById<TextView>(R.id.label0)?.text == "RAM" }
    }
}
