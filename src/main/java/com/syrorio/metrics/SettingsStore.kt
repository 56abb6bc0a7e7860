/*
 * Keeps user settings as one JSON string, plus the overlay position as two ints, in private
 * SharedPreferences, and turns that JSON into typed overlay and widget settings. The writer
 * methods store the raw JSON or the position. The reader methods load and parse the stored JSON
 * again on every call, so nothing parsed is cached between calls. Missing, malformed or
 * out-of-range values fall back to defaults or are clamped, so overlay() and widget() still return
 * usable settings when nothing is stored.
 */
package com.syrorio.metrics

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

import org.json.JSONArray
import org.json.JSONObject

/** Local settings store: overlay + widget config, overlay position. */
object SettingsStore {
    private const val PREFS = "syrorio_settings"
    private const val KEY_JSON = "settings_json"
    private const val KEY_POS_X = "overlay_x"
    private const val KEY_POS_Y = "overlay_y"

    val DEFAULT_OVERLAY_METRICS = listOf("cpu", "gpu", "power", "cpuTemp")
    val DEFAULT_WIDGET_METRICS = listOf("cpu", "gpu", "power", "batteryTemp")

    /**
     * Goes through the application context so every caller's context reaches the same preferences
     * file.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Raw settings JSON as stored. */
    fun readJson(ctx: Context): String? = prefs(ctx).getString(KEY_JSON, null)

    /**
     * apply() writes to disk asynchronously, but a readJson right after it already sees the new
     * value in memory.
     */
    fun writeJson(ctx: Context, json: String) {
        prefs(ctx).edit().putString(KEY_JSON, json).apply()
    }

    fun savePosition(ctx: Context, x: Int, y: Int) {
        prefs(ctx).edit().putInt(KEY_POS_X, x).putInt(KEY_POS_Y, y).apply()
    }

    /** Forget the remembered overlay position. */
    fun resetPosition(ctx: Context) {
        prefs(ctx).edit().remove(KEY_POS_X).remove(KEY_POS_Y).apply()
    }

    fun overlay(ctx: Context): OverlaySettings {
        val p = prefs(ctx)
        return parse(ctx).optJSONObject("overlay").let {
            // The position comes from the separate position keys, not from the JSON; with nothing
            // saved it defaults to x 24, y 120.
            parseOverlay(it ?: JSONObject(), p.getInt(KEY_POS_X, 24), p.getInt(KEY_POS_Y, 120))
        }
    }

    /** Parse one overlay block; [x]/[y] are passed through as the overlay position. */
    fun parseOverlay(o: JSONObject, x: Int = 0, y: Int = 0): OverlaySettings {
        // Matching is exact, so a missing value or a differently cased name such as "Minimal"
        // becomes RINGS.
        val style = when (o.optString("style", "rings")) {
            "minimal" -> OverlayStyle.MINIMAL
            "bars" -> OverlayStyle.BARS
            "modular" -> OverlayStyle.MODULAR
            else -> OverlayStyle.RINGS
        }
        // An empty array gives an empty list, not the defaults; the defaults apply only when the
        // key is absent or is not an array.
        val metrics = o.optStringList("metrics") ?: DEFAULT_OVERLAY_METRICS
        // Numbers are clamped, e.g. refreshMs 100 becomes 250 and textSize 30 becomes 24; a color
        // string that cannot be parsed keeps its fallback color.
        return OverlaySettings(
            style = style,
            metrics = metrics,
            refreshMs = o.optLong("refreshMs", 1000L).coerceIn(250L, 10_000L),
            opacity = o.optDouble("opacity", 1.0).toFloat().coerceIn(0.1f, 1f),
            backgroundOpacity = o.optDouble("backgroundOpacity", 0.55).toFloat().coerceIn(0f, 1f),
            textSizeSp = o.optDouble("textSize", 12.0).toFloat().coerceIn(8f, 24f),
            horizontal = o.optString("layout", "vertical") == "horizontal",
            showLabels = o.optBoolean("showLabels", true),
            colorCoding = o.optBoolean("colorCoding", true),
            multiColor = o.optBoolean("multiColor", true),
            textColor = parseColor(o.optString("textColor"), Color.WHITE),
            labelColor = parseColor(o.optString("labelColor"), 0xFF7CF4C4.toInt()),
            lockPosition = o.optBoolean("lockPosition", false),
            // Off by default.
            clickThrough = o.optBoolean("clickThrough", false),
            x = x,
            y = y,
        )
    }

    fun widget(ctx: Context): WidgetSettings {
        val w = parse(ctx).optJSONObject("widget") ?: JSONObject()
        return WidgetSettings(
            metrics = w.optStringList("metrics") ?: DEFAULT_WIDGET_METRICS,
            refreshMinutes = w.optInt("refreshMinutes", 15).coerceIn(1, 120),
        )
    }

    /**
     * If the stored JSON is unreadable, an empty object is returned, so every setting takes its
     * default instead of throwing.
     */
    private fun parse(ctx: Context): JSONObject = try {
        readJson(ctx)?.let { JSONObject(it) } ?: JSONObject()
    } catch (_: Exception) {
        JSONObject()
    }

    private fun JSONObject.optStringList(key: String): List<String>? {
        val arr: JSONArray = optJSONArray(key) ?: return null
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /**
     * A null or blank value returns the fallback without calling Color.parseColor.
     */
    private fun parseColor(value: String?, fallback: Int): Int {
        if (value.isNullOrBlank()) return fallback
        return try {
            Color.parseColor(value)
        } catch (_: IllegalArgumentException) {
            fallback
        }
    }
}
