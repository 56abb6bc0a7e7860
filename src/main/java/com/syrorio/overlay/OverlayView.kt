/*
 * Draws a rounded translucent panel of metric values in one of four styles (plain text rows,
 * progress rings, bars or tiles), with nearly every dimension derived from the text size held in
 * unit. update stores the settings and items, converts the sp size to px, measures the natural
 * content size and requests layout only when that size changed. onMeasure reports that size,
 * except in fitToBounds mode, where the host's size is used and onDraw uniformly scales the
 * content down to fit. onDraw paints the container, shifts by the padding and hands off to the
 * style's drawer. Each measure function must match its draw function's geometry. The Paints and
 * rect are shared mutable state, so each step sets the paint fields it relies on, and the bar
 * value column and tile width only grow across updates.
 */
package com.syrorio.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import com.syrorio.metrics.MetricFormatter
import com.syrorio.metrics.MetricValue
import com.syrorio.metrics.OverlaySettings
import com.syrorio.metrics.OverlayStyle
import kotlin.math.max
import kotlin.math.min

/**
 * The on-screen widget. All four overlay styles render here, sized in sp so the widget
 * scales with the text-size setting.
 */
class OverlayView(context: Context, private val fitToBounds: Boolean = false) : View(context) {

    /**
     * Null until update is first called; while null, onDraw draws nothing and measureContent
     * returns 0 to 0.
     */
    private var settings: OverlaySettings? = null
    private var items: List<MetricValue> = emptyList()

    /** Measured content footprint in px (its natural size, before any fit scaling). */
    private var contentW = 0f
    /**
     * Both include the padding on each side; they are the container rectangle in drawContainer and
     * the measured size in onMeasure.
     */
    private var contentH = 0f

    /**
     * The setter redraws so the drag outline shows or hides at once; the size is unchanged.
     */
    var dragging = false
        set(value) { field = value; invalidate() }

    private var unit = 0f // text size in px; all dimensions scale from it

    /**
     * fill, stroke and rect are reused by every draw step, so any shader set on them is cleared
     * afterwards; a leftover shader would paint over the color chosen for the next shape.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        // The tnum feature asks for tabular figures, so digits keep equal widths as values change.
        fontFeatureSettings = "tnum"
    }
    private val rect = RectF()

    fun update(settings: OverlaySettings, items: List<MetricValue>) {
        this.settings = settings
        this.items = items
        // Converts using the display's scaled density, so the user's font scale applies; for
        // example, 12 sp at a scaled density of 2 gives 24 px.
        unit = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, settings.textSizeSp, resources.displayMetrics,
        )
        // This must run after unit and settings are set, because every measure sizes its paints
        // from unit.
        val m = measureContent()
        val changed = m.first != contentW || m.second != contentH
        contentW = m.first
        contentH = m.second
        // In fit-to-bounds mode the size is driven by the host, not the content, so there's
        // no layout to request — the canvas scales the content down to fit whatever we get.
        if (changed && !fitToBounds) requestLayout()
        // Redraws even when the size is unchanged, since the values themselves may have changed.
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (fitToBounds) {
            // Consume whatever the host gives us.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Keeps the view at least 1×1 px before the first update, while the content size is still
        // 0; the measure specs are not consulted.
        val w = contentW.toInt().coerceAtLeast(1)
        val h = contentH.toInt().coerceAtLeast(1)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val s = settings ?: return

        // Fit-to-bounds: scale the natural-size content down — uniformly, never above 1× —
        // so it shrinks to fit the available bounds instead of overflowing/clipping.
        canvas.save()
        if (fitToBounds && contentW > 0f && contentH > 0f) {
            // Example: content 200×100 in a 100×100 view gives scale min(1, 0.5, 1) = 0.5, drawn
            // as 100×50 with dx 0 and dy 25, so it is centered.
            val scale = min(1f, min(width / contentW, height / contentH))
            val dx = (width - contentW * scale) / 2f
            val dy = (height - contentH * scale) / 2f
            canvas.translate(dx, dy)
            canvas.scale(scale, scale)
        }

        drawContainer(canvas, s)
        // The container is drawn at the origin first; after this shift, the style drawers lay out
        // from 0,0 inside the padding.
        val pad = padding()
        canvas.translate(pad, pad)
        if (items.isEmpty()) drawEmpty(canvas, s) else when (s.style) {
            OverlayStyle.MINIMAL -> drawMinimal(canvas, s)
            OverlayStyle.RINGS -> drawRings(canvas, s)
            OverlayStyle.BARS -> drawBars(canvas, s)
            OverlayStyle.MODULAR -> drawModular(canvas, s)
        }
        // Undoes both the fit scaling and the padding shift.
        canvas.restore()
    }

    // ─── Layout ──────────────────────────────────────────────────────────────

    private fun padding() = unit * 0.6f

    /**
     * Natural (unscaled) footprint of the content, used to size the view. In fit-to-bounds mode
     * the actual on-screen size is whatever the host provides instead; onDraw scales this content
     * down to fit.
     */
    private fun measureContent(): Pair<Float, Float> {
        val s = settings ?: return 0f to 0f
        val p = padding() * 2
        if (items.isEmpty()) {
            // setLabel must run before measureText, so the message is measured at the same size
            // drawEmpty draws it; the height is 1.4 units plus padding.
            setLabel(s, unit); return (labelPaint.measureText(EMPTY) + p) to (unit * 1.4f + p)
        }
        val dims = when (s.style) {
            OverlayStyle.MINIMAL -> measureMinimal(s)
            OverlayStyle.RINGS -> measureRings(s)
            OverlayStyle.BARS -> measureBars(s)
            OverlayStyle.MODULAR -> measureModular(s)
        }
        return (dims.first + p) to (dims.second + p)
    }

    /** Width/height of a flow of [n] cells of [cellW]×[cellH] with [gap]; horizontal = one row. */
    private fun flow(
        n: Int, cellW: Float, cellH: Float, gap: Float, horizontal: Boolean, gridCols: Int = 1,
    ): Pair<Float, Float> {
        // Horizontal flow ignores gridCols; for example, n=3, cellW 10 and gap 2 give 34 wide by
        // cellH.
        if (horizontal) return (n * cellW + (n - 1) * gap) to cellH
        // Columns are capped at n, so a single item does not reserve a second column; n=3 with
        // gridCols 2 gives 2 columns and 2 rows.
        val cols = min(gridCols, n)
        val rows = (n + cols - 1) / cols
        return (cols * cellW + (cols - 1) * gap) to (rows * cellH + (rows - 1) * gap)
    }

    /** Origin of cell [i]. */
    private fun cellOrigin(
        i: Int, cellW: Float, cellH: Float, gap: Float, horizontal: Boolean, gridCols: Int = 1,
    ): Pair<Float, Float> = if (horizontal) {
        (i * (cellW + gap)) to 0f
    } else {
        ((i % gridCols) * (cellW + gap)) to ((i / gridCols) * (cellH + gap))
    }

    // ─── Colors ─────────────────────────────────────────────────────────────

    private fun itemColor(s: OverlaySettings, v: MetricValue): Int = when {
        // With color coding, a non-null severity color wins; otherwise it falls back just as the
        // uncoded path does, to the per-key accent or labelColor.
        s.colorCoding -> MetricFormatter.severityColor(v.severity) ?: when {
            s.multiColor -> MetricFormatter.accent(v.key)
            else -> s.labelColor
        }
        s.multiColor -> MetricFormatter.accent(v.key)
        else -> s.labelColor
    }

    /**
     * Value text takes only the severity color, never the per-key accent.
     */
    private fun valueColor(s: OverlaySettings, v: MetricValue): Int =
        if (s.colorCoding) MetricFormatter.severityColor(v.severity) ?: s.textColor else s.textColor

    private fun setLabel(s: OverlaySettings, sizePx: Float, color: Int = s.labelColor) {
        labelPaint.textSize = sizePx; labelPaint.color = color
        // Reset on every call because the tile code raises tracking to 0.14.
        labelPaint.letterSpacing = 0.06f
    }

    private fun setValue(sizePx: Float, color: Int) {
        valuePaint.textSize = sizePx; valuePaint.color = color
        // The shadow blur and drop scale with unit; the color is a semi-transparent black.
        valuePaint.setShadowLayer(unit * 0.12f, 0f, unit * 0.05f, 0x99000000.toInt())
    }

    /** Vertically center text on [cy] using its font metrics. */
    private fun centerY(p: Paint, cy: Float) = cy - (p.fontMetrics.ascent + p.fontMetrics.descent) / 2f

    private fun withAlpha(color: Int, alpha: Float): Int {
        // ushr extracts the alpha without sign extension, since colors with alpha at or above 0x80
        // are negative Ints; opaque white at 0.18 gives 255 × 0.18 = 45.9, truncated to 45.
        val a = ((color ushr 24) * alpha).toInt().coerceIn(0, 255)
        return (a shl 24) or (color and 0x00FFFFFF)
    }

    // ─── Container ──────────────────────────────────────────────────────────

    private fun drawContainer(canvas: Canvas, s: OverlaySettings) {
        // Covers the whole content including padding, because this runs before the padding
        // translate.
        rect.set(0f, 0f, contentW, contentH)
        val radius = unit * 0.8f

        // Fill
        fill.shader = null
        // Maps opacity from 0 to 1 onto the alpha byte over a fixed dark RGB; 0.5 gives 127, and
        // the clamp absorbs out-of-range opacity.
        fill.color = ((s.backgroundOpacity * 255).toInt().coerceIn(0, 255) shl 24) or 0x0D1117
        canvas.drawRoundRect(rect, radius, radius, fill)

        // Soft hairline border
        if (s.backgroundOpacity > 0.05f) {
            // At least 1 px, so a tiny text size still gets a visible hairline.
            stroke.strokeWidth = max(1f, unit * 0.06f)
            stroke.shader = null
            // Border alpha rises with opacity; at opacity 1 it is 0.14 × 255 = 35.
            stroke.color = withAlpha(Color.WHITE, 0.04f + 0.10f * s.backgroundOpacity)
            // Strokes are centered on the path, so insetting by half the width keeps the border
            // inside the panel.
            rect.inset(stroke.strokeWidth / 2f, stroke.strokeWidth / 2f)
            canvas.drawRoundRect(rect, radius, radius, stroke)
        }

        if (dragging) { // bright outline while being dragged
            stroke.strokeWidth = unit * 0.16f
            stroke.color = s.labelColor
            // Resets rect, which the hairline step may have inset.
            rect.set(0f, 0f, contentW, contentH)
            rect.inset(stroke.strokeWidth / 2f, stroke.strokeWidth / 2f)
            canvas.drawRoundRect(rect, radius, radius, stroke)
        }
    }

    private fun drawEmpty(canvas: Canvas, s: OverlaySettings) {
        setLabel(s, unit)
        // The baseline centers the text at 0.7 units, half the 1.4-unit height reserved in
        // measureContent.
        canvas.drawText(EMPTY, 0f, centerY(labelPaint, unit * 0.7f), labelPaint)
    }

    // ─── 1 · Minimal ────────────────────────────────────────────────────────

    private fun minimalLabel(v: MetricValue) = v.label + ": "

    private fun measureMinimal(s: OverlaySettings): Pair<Float, Float> {
        // Measured with the base text color; color does not change widths, so per-item colors are
        // not needed here.
        setLabel(s, unit); setValue(unit, s.textColor)
        val widths = items.map { v ->
            (if (s.showLabels) labelPaint.measureText(minimalLabel(v)) else 0f) +
                valuePaint.measureText(v.value)
        }
        val rowH = unit * 1.35f; val gap = unit * 1.1f
        // Horizontal: the sum of row widths plus gaps between items, one row high; vertical: the
        // widest row, one row height per item.
        return if (s.horizontal) widths.sum() + gap * (items.size - 1) to rowH
        else (widths.maxOrNull() ?: 0f) to rowH * items.size
    }

    private fun drawMinimal(canvas: Canvas, s: OverlaySettings) {
        val rowH = unit * 1.35f; val gap = unit * 1.1f
        var x = 0f; var y = 0f
        for (v in items) {
            // Paints are set again for each item because valueColor can differ per item.
            setLabel(s, unit); setValue(unit, valueColor(s, v))
            val cy = y + rowH / 2f
            // The label and value share the baseline computed from the value paint, so they sit on
            // one line.
            val base = centerY(valuePaint, cy)
            if (s.showLabels) {
                val lab = minimalLabel(v)
                canvas.drawText(lab, x, base, labelPaint)
                x += labelPaint.measureText(lab)
            }
            canvas.drawText(v.value, x, base, valuePaint)
            x += valuePaint.measureText(v.value)
            // Mirrors measureMinimal: horizontal advances by the gap, vertical starts a new row.
            if (s.horizontal) x += gap else { x = 0f; y += rowH }
        }
    }

    // ─── 2 · Neon Rings ─────────────────────────────────────────────────────

    private fun ringDiameter() = unit * 3.6f

    /**
     * With labels, a 1.15-unit label row sits below the ring.
     */
    private fun ringCellH(s: OverlaySettings) = ringDiameter() + (if (s.showLabels) unit * 1.15f else 0f)

    private fun measureRings(s: OverlaySettings): Pair<Float, Float> =
        flow(items.size, ringDiameter(), ringCellH(s), unit * 0.7f, s.horizontal, gridCols = 2)

    private fun drawRings(canvas: Canvas, s: OverlaySettings) {
        // d and gap must match measureRings and ringCellH, or rings would overflow the measured
        // size.
        val d = ringDiameter(); val sw = unit * 0.34f; val gap = unit * 0.7f
        items.forEachIndexed { i, v ->
            val (x, y) = cellOrigin(i, d, ringCellH(s), gap, s.horizontal, gridCols = 2)
            val c = itemColor(s, v)
            val inset = sw / 2f
            // Inset by half the stroke so the ring stays inside its d×d cell.
            rect.set(x + inset, y + inset, x + d - inset, y + d - inset)

            // Track
            stroke.shader = null; stroke.strokeWidth = sw
            stroke.color = withAlpha(c, 0.18f)
            canvas.drawArc(rect, 0f, 360f, false, stroke)

            // Progress arc with a gradient
            val sweep = 360f * v.fraction
            // Skips arcs under half a degree; a fraction of 0.001 gives 0.36°.
            if (sweep > 0.5f) {
                stroke.shader = LinearGradient(
                    rect.left, rect.bottom, rect.right, rect.top,
                    withAlpha(c, 0.55f), c, Shader.TileMode.CLAMP,
                )
                stroke.color = c
                // Starts at 12 o'clock (-90°) and sweeps clockwise.
                canvas.drawArc(rect, -90f, sweep, false, stroke)
                stroke.shader = null
            }

            // Compact value centered in the ring, shrunk until it fits the inner width
            val innerW = d - sw * 2f - unit * 0.35f
            var valueSize = unit * 1.05f
            setValue(valueSize, valueColor(s, v))
            // Shrinks in 8% steps until the text fits or the size reaches half a unit; at that
            // floor the text may still be wider than innerW.
            while (valuePaint.measureText(v.compact) > innerW && valueSize > unit * 0.5f) {
                valueSize *= 0.92f
                valuePaint.textSize = valueSize
            }
            canvas.drawText(
                v.compact, x + d / 2f - valuePaint.measureText(v.compact) / 2f,
                centerY(valuePaint, y + d / 2f), valuePaint,
            )

            if (s.showLabels) {
                // The label takes the item color only in multiColor mode.
                setLabel(s, unit * 0.72f, if (s.multiColor) c else s.labelColor)
                val lw = labelPaint.measureText(v.label)
                // The label is centered horizontally and 0.6 units below the ring.
                canvas.drawText(v.label, x + d / 2f - lw / 2f, centerY(labelPaint, y + d + unit * 0.6f), labelPaint)
            }
        }
    }

    // ─── 3 · Neon Bars ──────────────────────────────────────────────────────

    private var barValueW = 0f

    private data class BarMetrics(val labelW: Float, val barW: Float, val valueW: Float)

    private fun barMetrics(s: OverlaySettings): BarMetrics {
        setLabel(s, unit * 0.85f); setValue(unit, s.textColor)
        /**
         * maxOf needs a non-empty list; empty lists never reach here because measureContent and
         * onDraw handle them first.
         */
        val labelW = if (s.showLabels) items.maxOf { labelPaint.measureText(it.label) } else 0f
        val valueW = items.maxOf { valuePaint.measureText(it.value) }
        // Pin the value column to the widest it has ever been, with a floor, so the bars
        // don't resize as the values change.
        val floor = valuePaint.measureText("88%")
        /**
         * For example, if the widest value is narrower than the width of 88%, the floor is used,
         * and a later narrower value keeps the stored width.
         */
        barValueW = max(barValueW, max(valueW, floor))
        /**
         * Bars are a fixed 5.5 units long.
         */
        return BarMetrics(labelW, unit * 5.5f, barValueW)
    }

    private fun measureBars(s: OverlaySettings): Pair<Float, Float> {
        val m = barMetrics(s)
        return if (s.horizontal) {
            // Label and value sit side by side above the bar, so a cell is the wider of the bar
            // and both texts with a half-unit gap.
            val w = max(m.barW, m.labelW + m.valueW + unit * 0.5f)
            flow(items.size, w, unit * 1.9f, unit * 0.9f, true)
        } else {
            val w = (if (s.showLabels) m.labelW + unit * 0.6f else 0f) +
                m.barW + unit * 0.6f + m.valueW
            // Vertical rows are 1.45 units tall, matching rowH in drawBars.
            w to items.size * unit * 1.45f
        }
    }

    private fun drawBar(canvas: Canvas, x: Float, cy: Float, barW: Float, v: MetricValue, c: Int) {
        val h = unit * 0.42f
        rect.set(x, cy - h / 2f, x + barW, cy + h / 2f)
        fill.shader = null; fill.color = withAlpha(c, 0.16f)
        canvas.drawRoundRect(rect, h / 2f, h / 2f, fill)
        // The fill is never shorter than the bar height, so its rounded ends stay whole; barW 55
        // at 0.05 gives 2.75, raised to h.
        val fillW = max(h, barW * v.fraction)
        rect.set(x, cy - h / 2f, x + fillW, cy + h / 2f)
        fill.shader = LinearGradient(x, 0f, x + fillW, 0f, withAlpha(c, 0.5f), c, Shader.TileMode.CLAMP)
        // A zero fraction leaves only the track.
        if (v.fraction > 0f) canvas.drawRoundRect(rect, h / 2f, h / 2f, fill)
        fill.shader = null
    }

    private fun drawBars(canvas: Canvas, s: OverlaySettings) {
        val m = barMetrics(s)
        val rowH = unit * 1.45f
        if (s.horizontal) {
            val w = max(m.barW, m.labelW + m.valueW + unit * 0.5f)
            // Adds the same 0.9-unit gap that measureBars passes to flow.
            val colW = w + unit * 0.9f
            items.forEachIndexed { i, v ->
                val x = i * colW
                val c = itemColor(s, v)
                setLabel(s, unit * 0.85f, if (s.multiColor) c else s.labelColor); setValue(unit, valueColor(s, v))
                val labY = unit * 0.6f
                if (s.showLabels) canvas.drawText(v.label, x, centerY(labelPaint, labY), labelPaint)
                // The value is right-aligned to the cell's edge.
                canvas.drawText(v.value, x + w - valuePaint.measureText(v.value), centerY(valuePaint, labY), valuePaint)
                // The bar sits at 1.55 units, below the text row in the 1.9-unit cell.
                drawBar(canvas, x, unit * 1.55f, w, v, c)
            }
        } else {
            items.forEachIndexed { i, v ->
                val y = i * rowH + rowH / 2f
                val c = itemColor(s, v)
                var x = 0f
                if (s.showLabels) {
                    setLabel(s, unit * 0.85f, if (s.multiColor) c else s.labelColor)
                    canvas.drawText(v.label, x, centerY(labelPaint, y), labelPaint)
                    // Bars start after the widest label plus a gap, so every bar lines up.
                    x += m.labelW + unit * 0.6f
                }
                drawBar(canvas, x, y, m.barW, v, c)
                x += m.barW + unit * 0.6f
                setValue(unit, valueColor(s, v))
                // The value is right-aligned within the pinned value column.
                canvas.drawText(v.value, x + m.valueW - valuePaint.measureText(v.value), centerY(valuePaint, y), valuePaint)
            }
        }
    }

    // ─── 4 · Floating Tiles ─────────────────────────────────────────────────

    /**
     * One tile size for ALL tiles: wide enough for the widest value or label plus padding,
     * floored at 4.2 units and never shrinking; tall enough for the optional label row, the
     * value and the progress line. Rows wrap at 2 columns (flow/gridCols); labels render
     * UPPERCASE.
     */
    private var tileMinW = 0f

    private fun tileSize(s: OverlaySettings): Pair<Float, Float> {
        setLabel(s, unit * 0.7f); setValue(unit * 1.5f, s.textColor)
        // Labels are drawn at 0.14 tracking, so measuring at setLabel's 0.06 would underestimate
        // them.
        labelPaint.letterSpacing = 0.14f // the tile label's tracking, as drawModular draws it
        // items.first needs a non-empty list, which the callers guarantee.
        var widest = maxOf(valuePaint.measureText(items.first().value),
            if (s.showLabels) labelPaint.measureText(items.first().label.uppercase()) else 0f)
        for (v in items.drop(1))
            widest = maxOf(widest, valuePaint.measureText(v.value),
                if (s.showLabels) labelPaint.measureText(v.label.uppercase()) else 0f)
        // Growth-only, so changing values never shrink the tiles.
        tileMinW = max(tileMinW, max(4.2f * unit, widest + unit * 1.2f))
        val labelH = if (s.showLabels) unit * 1.0f else 0f
        // Height is the optional label row, 1.75 units for the value and 0.9 units for the
        // progress line.
        return tileMinW to (labelH + 1.75f * unit + unit * 0.9f)
    }

    private fun measureModular(s: OverlaySettings): Pair<Float, Float> {
        val (w, h) = tileSize(s)
        // The 0.45-unit gap must match drawModular.
        return flow(items.size, w, h, unit * 0.45f, s.horizontal, gridCols = 2)
    }

    private fun drawModular(canvas: Canvas, s: OverlaySettings) {
        val (w, h) = tileSize(s)
        val gap = unit * 0.45f
        val pad = unit * 0.6f
        val radius = unit * 0.55f
        items.forEachIndexed { i, v ->
            val (x, y) = cellOrigin(i, w, h, gap, s.horizontal, gridCols = 2)
            val c = itemColor(s, v)
            rect.set(x, y, x + w, y + h)
            // A diagonal gradient from a faint item tint to faint white.
            fill.shader = LinearGradient(x, y, x + w, y + h, withAlpha(c, 0.20f), withAlpha(Color.WHITE, 0.05f), Shader.TileMode.CLAMP)
            canvas.drawRoundRect(rect, radius, radius, fill)
            fill.shader = null

            // Optional label, then the value, stacked from the top-left padding.
            val left = x + pad
            var ty = y + unit * 0.45f
            if (s.showLabels) {
                setLabel(s, unit * 0.7f, if (s.multiColor) c else s.labelColor)
                labelPaint.letterSpacing = 0.14f // wider tracking for the uppercase label
                val uc = v.label.uppercase()
                canvas.drawText(uc, left, centerY(labelPaint, ty + unit * 0.4f), labelPaint)
                // Advances by the same 1-unit label row that tileSize reserves.
                ty += unit * 1.0f
            }
            setValue(unit * 1.5f, valueColor(s, v))
            canvas.drawText(v.value, left, centerY(valuePaint, ty + unit * 0.85f), valuePaint)

            // Track line with a fill proportional to the metric's fraction.
            val lineY = y + h - unit * 0.5f; val lineW = w - pad * 2f
            stroke.shader = null; stroke.strokeWidth = unit * 0.18f
            stroke.color = withAlpha(c, 0.20f)
            canvas.drawLine(left, lineY, left + lineW, lineY, stroke)
            if (v.fraction > 0f) {
                stroke.color = c
                // With round caps, the stroke-width minimum makes even a tiny fraction show a dot.
                canvas.drawLine(left, lineY, left + max(stroke.strokeWidth, lineW * v.fraction), lineY, stroke)
            }
        }
    }

    companion object {
        /**
         * Shown when no items are set; measured and drawn with the label paint at one unit.
         */
        private const val EMPTY = "No metrics selected"
    }
}
