package com.syrorio.metrics

/** One formatted metric, ready to draw. [fraction] is 0–1. */
data class MetricValue(
    val key: String,
    val label: String,
    val value: String,
    val compact: String,
    val fraction: Float,
    val severity: Int, // OK / WARN / HOT
)
