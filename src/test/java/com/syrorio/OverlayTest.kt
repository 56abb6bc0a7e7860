/*
 * Covers the overlay from the native module down to the window. It tests the permission gate, a
 * full OverlayService lifecycle driven by hand through Robolectric, the React preview's handling
 * of its config prop, and the width rule for modular tiles. Private fields of OverlayView (items,
 * settings, unit, labelPaint, tileMinW) are read by reflection so that each test can see what the
 * view last received and the sizes it computed.
 */
package com.syrorio

import android.graphics.Paint
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager.LayoutParams
import com.syrorio.bridge.SyrorioModule
import com.syrorio.metrics.MetricValue
import com.syrorio.metrics.OverlaySettings
import com.syrorio.metrics.OverlayStyle
import com.syrorio.metrics.SettingsStore
import com.syrorio.overlay.OverlayService
import com.syrorio.overlay.OverlayView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers.getField
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads the view's private list of the values it last received.
     */
    private fun items(view: Any) = getField<List<MetricValue>>(view, "items")
    private fun keys(view: Any) = items(view).map { it.key }
    private fun save(native: SyrorioModule, json: String) = call { native.saveSettings(json, it) }

    @Test
    fun overlayPermissionIsCheckedAndItsScreenOpens() {
        val native = module<SyrorioModule>("SyrorioNative")
        assertPermission(native::canDrawOverlays, native::openOverlayPermissionSettings,
            { ShadowSettings.setCanDrawOverlays(true) }, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
    }

    @Test
    fun startOverlayWithoutPermissionIsRefusedAndStartsNothing() {
        val native = module<SyrorioModule>("SyrorioNative")
        assertEquals("E_PERMISSION", call(native::startOverlay).code)
        // A refused start leaves no service intent behind.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(false, call(native::isOverlayRunning).value)
    }

    @Test
    fun overlayShowsRefreshesAppliesDragsResetsAndStops() {
        ShadowSettings.setCanDrawOverlays(true)
        val native = module<SyrorioModule>("SyrorioNative")
        // "nope" is not a known metric, so the formatter returns null for it and the service drops
        // it, leaving only cpu.
        save(native, """{"overlay":{"style":"minimal","metrics":["cpu","nope"],"opacity":0.5,"refreshMs":500}}""")
        assertEquals(true, call(native::startOverlay).value)
        val start = shadowOf(app).nextStartedService
        assertEquals(OverlayService.ACTION_START, start.action)
        // Robolectric does not run services from startService, so the test builds the service from
        // the captured intent and drives create and startCommand itself.
        val service = Robolectric.buildService(OverlayService::class.java, start).create().startCommand(0, 1)
        assertEquals(true, call(native::isOverlayRunning).value)

        val view = overlayWindow()!!.first as OverlayView
        var params = overlayWindow()!!.second
        val focusAndTouch = LayoutParams.FLAG_NOT_FOCUSABLE or LayoutParams.FLAG_NOT_TOUCHABLE
        // The position is the default 24,120. With clickThrough off, the masked flags hold only
        // NOT_FOCUSABLE.
        assertEquals(listOf(24, 120, LayoutParams.FLAG_NOT_FOCUSABLE), listOf(params.x, params.y, params.flags and focusAndTouch))
        assertEquals(0.5f, params.alpha)
        // Values arrive through the background read and a main-thread post, so the test polls for
        // them.
        eventually { keys(view) == listOf("cpu") }
        val shown = items(view)
        // Advancing the paused main looper by refreshMs fires the next tick, which delivers a new
        // list; hence the identity check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        eventually { items(view) !== shown }

        // Dragging by 30,40 moves the window from 24,120 to 54,160 and saves that position when
        // the finger lifts.
        drag(view, 30f, 40f)
        assertEquals(listOf(54, 160), listOf(SettingsStore.overlay(app).x, SettingsStore.overlay(app).y))
        assertEquals(false, view.dragging)

        // clickThrough adds NOT_TOUCHABLE, and because opacity is now absent the window alpha
        // returns to the default of 1.
        save(native, """{"overlay":{"style":"bars","metrics":["ram"],"clickThrough":true,"lockPosition":true}}""")
        val apply = shadowOf(app).nextStartedService
        assertEquals(OverlayService.ACTION_APPLY, apply.action)
        service.get().onStartCommand(apply, 0, 2)
        params = overlayWindow()!!.second
        assertEquals(focusAndTouch, params.flags and focusAndTouch)
        assertEquals(1f, params.alpha)
        eventually { keys(view) == listOf("ram") }
        assertEquals(OverlayStyle.BARS, getField<OverlaySettings>(view, "settings").style)
        // With lockPosition on, onTouch returns false, so the window stays at 54,160.
        drag(view, 100f, 100f)
        assertEquals(listOf(54, 160), listOf(params.x, params.y))

        call(native::resetOverlayPosition)
        // The intent that the reset sends is handed to the service, whose apply reloads the
        // cleared position as 24,120.
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 3)
        assertEquals(listOf(24, 120), overlayWindow()!!.second.let { listOf(it.x, it.y) })

        call(native::stopOverlay)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroying the service removes the window and turns the running flag off.
        service.destroy()
        assertNull(overlayWindow())
        assertEquals(false, call(native::isOverlayRunning).value)
    }

    @Test
    fun previewShowsItsConfigOrTheDefaults() {
        val activity = launchApp()
        // The style is taken from the config, and "bogus" is dropped from the metrics.
        val view = renderPreview(activity, """{"style":"modular","metrics":["ram","bogus"]}""")
        assertEquals(OverlayStyle.MODULAR, getField<OverlaySettings>(view, "settings").style)
        assertEquals(listOf("ram"), keys(view))
        // A null config is parsed as an empty JSON object, so the preview shows the default
        // settings and metrics.
        val plain = renderPreview(activity, null)
        assertEquals(SettingsStore.parseOverlay(JSONObject()), getField<OverlaySettings>(plain, "settings"))
        assertEquals(SettingsStore.DEFAULT_OVERLAY_METRICS, keys(plain))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun modularTilesAreWideEnoughForTheirUppercaseLabels() {
        val view = OverlayView(app)
        val label = "package temperature"
        view.update(SettingsStore.parseOverlay(JSONObject("""{"style":"modular"}""")), listOf(MetricValue("cpu", label, "1%", "1%", 0f, 0)))
        val unit = getField<Float>(view, "unit")
        // A copy, so that changing the size and spacing does not touch the view's own paint.
        val drawn = Paint(getField<Paint>(view, "labelPaint")).apply { textSize = unit * 0.7f; letterSpacing = 0.14f }
        // The label is measured as drawn, in upper case, plus 0.6 units of padding, and must fit
        // within the minimum tile width.
        assertTrue(unit * 0.6f + drawn.measureText(label.uppercase()) <= getField<Float>(view, "tileMinW"))
    }
}
