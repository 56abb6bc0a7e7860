package com.syrorio.metrics

/** Normalized, validated view of the overlay block of user-settings JSON. */
data class OverlaySettings(
    val style: OverlayStyle,
    val metrics: List<String>,
    val refreshMs: Long,
    val opacity: Float,
    val backgroundOpacity: Float,
    val textSizeSp: Float,
    val horizontal: Boolean,
    val showLabels: Boolean,
    val colorCoding: Boolean,
    val multiColor: Boolean,
    val textColor: Int,
    val labelColor: Int,
    val lockPosition: Boolean,
    val clickThrough: Boolean,
    val x: Int,
    val y: Int,
)
