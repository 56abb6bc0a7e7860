/*
 * Robolectric tests of the home-screen metrics widget and the native module's widget calls, built
 * on the device helpers shared with SyrorioHost (setBattery, setThermal, addWidget, widgetView).
 * The first test writes widget settings, fakes battery and thermal readings, binds a widget, and
 * checks its labels, values, colours, slot layout, update time and refresh alarm. It then clicks
 * the widget, refreshes it with a low battery, and disables the provider. The second test checks
 * the widget count and the pin request before and after the launcher supports pinning.
 */
package com.syrorio

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.syrorio.bridge.SyrorioModule
import com.syrorio.metrics.SettingsStore
import com.syrorio.widget.MetricsWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private fun time() = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())

    @Test
    fun widgetShowsChosenMetricsColoursAndTimeAndKeepsItsAlarm() {
        // "bogus" is not a known metric, so only three slots are expected to fill: battery,
        // battery temperature and thermal.
        SettingsStore.writeJson(app, """{"widget":{"metrics":["battery","batteryTemp","thermal","bogus"],"refreshMinutes":5}}""")
        // The temperature is in tenths of a degree, so 460 is expected to show as "46°C".
        setBattery(15, 3800, -500, 460, charging = false)
        setThermal(0, 1f)
        val before = time()
        val id = addWidget()
        // The widget views appear only after the update broadcast is handled, so the test waits
        // for the first label before reading the views.
        eventually { widgetView(id)?.requireViewById<TextView>(R.id.label0)?.text == "BAT" }
        val root = widgetView(id)!!
        val text = { v: Int -> root.requireViewById<TextView>(v) }
        assertEquals(listOf("BAT", "15%", "BAT T", "46°C", "THERM", "None"),
            listOf(R.id.label0, R.id.value0, R.id.label1, R.id.value1, R.id.label2, R.id.value2).map { text(it).text.toString() })
        // The same colour value is expected for 46°C here and for 5% battery after the refresh,
        // while 15% battery gets a different one.
        assertEquals(listOf(0xFFFFC145.toInt(), 0xFFFF5A5F.toInt(), 0xFFFFFFFF.toInt()),
            listOf(R.id.value0, R.id.value1, R.id.value2).map { text(it).currentTextColor })
        val visibility = { v: Int -> root.requireViewById<View>(v).visibility }
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE),
            listOf(R.id.slot2, R.id.slot3, R.id.slot4, R.id.slot5).map(visibility))
        // With three metrics, the second row shows and the third is gone.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(R.id.row0, R.id.row1, R.id.row2).map(visibility))
        // The time is read both before and after the update, so the check still passes if the
        // minute changes during the test.
        assertTrue(text(R.id.updated).text.toString() in setOf(before, time()))
        // refreshMinutes 5 gives 5 × 60,000 = 300,000 ms after the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60_000L, alarms.peekNextScheduledAlarm()!!.triggerAtMs)

        root.requireViewById<View>(R.id.widget_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        setBattery(5, 3800, -500, 300, charging = false)
        root.requireViewById<View>(R.id.refresh).performClick()
        eventually { text(R.id.value0).text == "5%" && text(R.id.value0).currentTextColor == 0xFFFF5A5F.toInt() }

        val provider = ComponentName(app, MetricsWidgetProvider::class.java)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider))
        // Disabling the provider is expected to cancel its refresh alarm.
        eventually { alarms.scheduledAlarms.isEmpty() }
    }

    @Test
    fun widgetCountAndPinRequest() {
        val native = module<SyrorioModule>("SyrorioNative")
        assertEquals(0, call(native::widgetCount).value)
        addWidget()
        assertEquals(1, call(native::widgetCount).value)
        // Pinning fails until the shadow says the launcher supports it.
        assertEquals(false, call(native::requestPinWidget).value)
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        assertEquals(true, call(native::requestPinWidget).value)
    }
}
