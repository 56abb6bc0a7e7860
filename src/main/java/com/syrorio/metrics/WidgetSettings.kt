/*
 * Widget metric keys and refresh interval, which SettingsStore clamps to 1–120 minutes.
 */
package com.syrorio.metrics

data class WidgetSettings(
    val metrics: List<String>,
    val refreshMinutes: Int,
)
