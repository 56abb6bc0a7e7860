/*
 * Visual layouts the overlay can use; unrecognized style names become RINGS.
 */
package com.syrorio.metrics

enum class OverlayStyle { MINIMAL, RINGS, BARS, MODULAR }
