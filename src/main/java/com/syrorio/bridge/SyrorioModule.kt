/*
 * Exposes native calls to JavaScript under the name SyrorioNative. These calls read metrics,
 * manage overlay settings and the overlay service, check the overlay permission and pin the
 * home-screen widget. Metric and device-info reads run on one background thread and resolve their
 * promises from it; the other calls do their work directly on the calling thread. Settings changes
 * go to SettingsStore first. Only when OverlayService.running is true does an APPLY intent then
 * ask the running service to pick them up.
 */
package com.syrorio.bridge

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.syrorio.metrics.Metrics
import com.syrorio.metrics.MetricsReader
import com.syrorio.metrics.SettingsStore
import com.syrorio.overlay.OverlayService
import com.syrorio.widget.MetricsWidgetProvider

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Bridge between the JS UI and the native metrics reader + overlay service. */
class SyrorioModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    /**
     * JavaScript looks the module up by this name, so renaming it breaks every JS call to these
     * methods.
     */
    override fun getName() = "SyrorioNative"

    /**
     * Only touched inside io.execute blocks, so the reader is created and used on the single
     * worker thread.
     */
    private val reader by lazy { MetricsReader(ctx) }
    /**
     * One worker thread serialises metric and device-info reads, so two overlapping JS requests
     * never read at the same time; it is shut down in invalidate.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    @ReactMethod
    fun getMetrics(promise: Promise) {
        io.execute {
            try {
                // Any exception from reading or converting rejects with E_METRICS, so the promise
                // does not stay pending.
                promise.resolve(reader.read().toWritable())
            } catch (e: Exception) {
                promise.reject("E_METRICS", e)
            }
        }
    }

    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        io.execute {
            val map = Arguments.createMap()
            // Each value's runtime type picks its bridge type: null stays null, Int stays a
            // number, and anything else is sent as its toString(), e.g. a Long 12 arrives as the
            // string "12".
            for ((key, value) in reader.deviceInfo()) {
                when (value) {
                    null -> map.putNull(key)
                    is Int -> map.putInt(key, value)
                    else -> map.putString(key, value.toString())
                }
            }
            promise.resolve(map)
        }
    }

    /** Saved overlay settings as JSON. */
    @ReactMethod
    fun getSettings(promise: Promise) {
        // Resolves synchronously with whatever SettingsStore.readJson returns, unparsed.
        promise.resolve(SettingsStore.readJson(ctx))
    }

    /** Persists overlay settings sent from the JS UI as a JSON string. */
    @ReactMethod
    fun saveSettings(json: String, promise: Promise) {
        // The write comes first so the stored settings already hold the new values when the APPLY
        // intent goes out and the widget refresh is requested.
        SettingsStore.writeJson(ctx, json)
        // Apply live if the overlay is open.
        if (OverlayService.running) {
            // Plain startService is used here because the service is already reported running.
            ctx.startService(
                Intent(ctx, OverlayService::class.java).setAction("com.syrorio.overlay.APPLY")
            )
        }
        // Refresh the home-screen widget as well.
        MetricsWidgetProvider.requestRefresh(ctx)
        promise.resolve(null)
    }

    /** Resets the saved overlay position and re-applies it if the overlay is running. */
    @ReactMethod
    fun resetOverlayPosition(promise: Promise) {
        SettingsStore.resetPosition(ctx)
        if (OverlayService.running) {
            ctx.startService(
                Intent(ctx, OverlayService::class.java).setAction("com.syrorio.overlay.APPLY")
            )
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun canDrawOverlays(promise: Promise) {
        // Read fresh on every call rather than cached, so it reflects a grant made in the settings
        // screen opened below.
        promise.resolve(Settings.canDrawOverlays(ctx))
    }

    @ReactMethod
    fun openOverlayPermissionSettings(promise: Promise) {
        // The package: URI opens this app's own permission page; FLAG_ACTIVITY_NEW_TASK is needed
        // because ctx is not an Activity.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${ctx.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        // Resolves as soon as the screen is launched, without waiting for the user's choice.
        promise.resolve(null)
    }

    @ReactMethod
    fun startOverlay(promise: Promise) {
        // Checked up front so this call never starts the service without the permission;
        // E_PERMISSION lets JS send the user to openOverlayPermissionSettings.
        if (!Settings.canDrawOverlays(ctx)) {
            promise.reject("E_PERMISSION", "Display over other apps permission not granted")
            return
        }
        val intent = Intent(ctx, OverlayService::class.java).setAction("com.syrorio.overlay.START")
        // From Android O the service must be started with startForegroundService; older versions
        // use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
        else ctx.startService(intent)
        promise.resolve(true)
    }

    @ReactMethod
    fun stopOverlay(promise: Promise) {
        // Needs no action or permission check, and resolves true whether or not the service was
        // running.
        ctx.stopService(Intent(ctx, OverlayService::class.java))
        promise.resolve(true)
    }

    /**
     * Reads the static flag kept by OverlayService itself; this module tracks no state of its own.
     */
    @ReactMethod
    fun isOverlayRunning(promise: Promise) = promise.resolve(OverlayService.running)

    // --- Home-screen widget ---

    @ReactMethod
    fun widgetCount(promise: Promise) {
        // The number of widgets currently placed, 0 if none.
        promise.resolve(MetricsWidgetProvider.widgetIds(ctx).size)
    }

    /**
     * Asks Android to pin the widget to the home screen — a system prompt
     * for the user, not a silent install. Resolves with whether the request
     * could be made; false where pinning isn't supported.
     */
    @ReactMethod
    fun requestPinWidget(promise: Promise) {
        val manager = AppWidgetManager.getInstance(ctx)
        // The && short-circuits, so isRequestPinAppWidgetSupported is only read on Android O or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.isRequestPinAppWidgetSupported
        ) {
            // With null extras and callback, ok only says the request was made, not that the user
            // placed the widget.
            val ok = manager.requestPinAppWidget(
                ComponentName(ctx, MetricsWidgetProvider::class.java), null, null
            )
            promise.resolve(ok)
        } else {
            promise.resolve(false)
        }
    }

    /**
     * Tasks already queued still run, but the executor takes no new ones after shutdown.
     */
    override fun invalidate() {
        io.shutdown()
        super.invalidate()
    }

    /**
     * Every key is always written, and missing readings become explicit nulls, so JS sees the same
     * shape on every call.
     */
    private fun Metrics.toWritable(): WritableMap {
        val map = Arguments.createMap()
        // The map has no long setter, so timestamp goes over as a double; integers up to 2^53
        // convert exactly.
        map.putDouble("timestamp", timestamp.toDouble())
        map.putNullableFloat("cpuUsage", cpuUsage)
        map.putBoolean("cpuUsageEstimated", cpuUsageEstimated)
        val arr = Arguments.createArray()
        // Frequencies are pushed as ints in list order.
        cpuFreqsMhz.forEach(arr::pushInt)
        map.putArray("cpuFreqsMhz", arr)
        map.putInt("cpuMaxFreqMhz", cpuMaxFreqMhz)
        map.putNullableFloat("cpuTempC", cpuTempC)
        map.putNullableFloat("gpuUsage", gpuUsage)
        // gpuFreqMhz, batteryLevel and thermalStatus are converted to float to share the nullable
        // helper; a null passes through ?.toFloat() unchanged.
        map.putNullableFloat("gpuFreqMhz", gpuFreqMhz?.toFloat())
        map.putNullableFloat("gpuTempC", gpuTempC)
        map.putNullableFloat("batteryCurrentMa", batteryCurrentMa)
        map.putNullableFloat("batteryVoltageV", batteryVoltageV)
        map.putNullableFloat("powerW", powerW)
        map.putNullableFloat("batteryLevel", batteryLevel?.toFloat())
        map.putNullableFloat("batteryTempC", batteryTempC)
        map.putBoolean("charging", charging)
        map.putInt("ramUsedMb", ramUsedMb)
        map.putInt("ramTotalMb", ramTotalMb)
        map.putNullableFloat("refreshRateHz", refreshRateHz)
        map.putNullableFloat("thermalStatus", thermalStatus?.toFloat())
        map.putNullableFloat("thermalHeadroom", thermalHeadroom)
        return map
    }

    /**
     * Writes an explicit null for a missing value; otherwise widens to double, e.g. 36.5f becomes
     * 36.5.
     */
    private fun WritableMap.putNullableFloat(key: String, v: Float?) {
        if (v == null) putNull(key) else putDouble(key, v.toDouble())
    }

    // No-op listener hooks for the JS event emitter.
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Double) {}
}
