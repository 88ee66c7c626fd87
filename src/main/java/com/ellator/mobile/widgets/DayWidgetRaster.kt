/*
 * Rasterizes one hour of a day timeline into a bitmap: the hour label, the surface, each
 * overlapping event block with its title and time range, and the now line. slice() builds a
 * RasterKey from everything that affects the pixels. It returns the cached bitmap for an equal
 * key; otherwise renderSlice() paints a new one and stores it. Drawing uses whole-day dp
 * coordinates, where y = minute × 52 / 60, and a canvas transform maps the requested hour onto the
 * bitmap.
 */
package com.ellator.mobile.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.LruCache
import androidx.core.graphics.ColorUtils
import com.ellator.mobile.model.DayEventBlock
import com.ellator.mobile.model.DayTimeline
import kotlin.math.sqrt

/**
 * Paints only the one-hour slice requested by the current scroll position into bitmap memory.
 * One bitmap per slice keeps the widget tree at 24 items and bounds each rasterized artifact.
 */
internal class DayWidgetRaster(
    private val timeline: DayTimeline,
    private val width: Float, density: Float, private val fontScale: Float,
    private val surface: Int, private val onSurface: Int,
    private val nowMinute: Int?
) {
    // Scale at which the full 1248-dp day (24 × 52 dp) in ARGB_8888 would stay within 8 MB.
    private val scale = minOf(
        density,
        sqrt(8_000_000f / (width * 1_248f * 4f))
    )

    fun slice(index: Int): Bitmap {
        // Keeps any block overlapping the hour. For index 9 (minutes 540–600), a 530–545 block is
        // kept, but a 600–660 block is not, because its start is not before 600.
        val blocks = timeline.timed.filter { it.endMinute > index * DayWidgetViewport.MINUTES_PER_SLICE && it.startMinute < (index + 1) * DayWidgetViewport.MINUTES_PER_SLICE }
        val key = RasterKey(blocks, index, width, scale, fontScale, surface, onSurface, nowMinuteForSlice(index))
        // The cache is top-level, so a key from another raster instance can also hit.
        rasterCache[key]?.let { return it }
        return renderSlice(index).also { rasterCache.put(key, it) }
    }

    // Only slices the now line can touch carry the minute in their cache key, so the other
    // slices stay reusable while the clock moves.
    private fun nowMinuteForSlice(index: Int): Int? {
        val minute = nowMinute ?: return null
        val y = minute * 52f / 60f
        // The margins let the 2-dp line and its 3-dp dot straddle a boundary. Minute 600 gives y =
        // 520, which passes for both slice 9 (468–520) and slice 10.
        return minute.takeIf { y + 5f >= index * 52f && y - 3f <= (index + 1) * 52f }
    }

    private fun renderSlice(index: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(
            (width * scale).toInt().coerceAtLeast(1),
            (DayWidgetViewport.SLICE_HEIGHT_DP * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Maps dp to pixels so that width dp fill the bitmap width and 52 dp fill its height.
        canvas.scale(bitmap.width / width, bitmap.height / 52f)
        // Shifts day coordinates so this hour's top lands at the bitmap top; anything outside the
        // hour falls off the bitmap.
        canvas.translate(0f, -index * 52f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = surface }
        // The first 38 dp stay unfilled as the gutter for the 37-dp-wide hour label.
        canvas.drawRect(38f, index * 52f, width, (index + 1) * 52f, paint)
        drawText(canvas, String.format("%02d:00", index), 0f, index * 52f + 2f, 37f, 10f, onSurface, 1)
        timeline.timed
            .filter { it.endMinute > index * DayWidgetViewport.MINUTES_PER_SLICE && it.startMinute < (index + 1) * DayWidgetViewport.MINUTES_PER_SLICE }
            .forEach { placed ->
                val columnWidth = (width - 38f) / placed.columnCount
                // With width 338 and two columns, columnWidth is 150, so column 1 spans 189 to
                // 337.
                val left = 38f + placed.column * columnWidth + 1f
                val top = placed.startMinute * 52 / 60f
                val bottom = placed.endMinute * 52 / 60f
                val height = bottom - top
                // A color string that parseColor rejects falls back to gray.
                val blockColor = runCatching { Color.parseColor(placed.item.color) }.getOrDefault(Color.GRAY)
                paint.color = blockColor
                canvas.drawRect(left, top, left + columnWidth - 2f, bottom, paint)
                // Keep the title and time range inside the block.
                canvas.save()
                canvas.clipRect(left, top, left + columnWidth - 2f, bottom)
                // A translucent fill is measured as shown over the surface.
                val shownColor = ColorUtils.compositeColors(blockColor, surface)
                val contrastWhite = ColorUtils.calculateContrast(Color.WHITE, shownColor)
                val contrastBlack = ColorUtils.calculateContrast(Color.BLACK, shownColor)
                val textColor = if (contrastWhite >= contrastBlack) Color.WHITE else Color.BLACK
                val textWidth = columnWidth - 10f
                // A 30-minute block (26 dp) gets an 11-size title on one line and no time range. A
                // 45-minute block (39 dp) also shows the range. Blocks under 26 dp drop to size 9.
                val offset = if (height < 26f) 0 else 1
                val titleHeight = drawText(
                    canvas, placed.item.title, left + 4f, top + offset,
                    textWidth.coerceAtLeast(1f), if (height < 26f) 9f else 11f, textColor,
                    maxLines = if (height < 42f) 1 else 2, bold = true
                )
                if (height >= 30f) {
                    drawText(
                        canvas,
                        "${minuteText(placed.startMinute)}–${minuteText(placed.endMinute)}",
                        left + 4f, top + titleHeight + 1f, textWidth.coerceAtLeast(1f), 9f,
                        textColor, 1
                    )
                }
                canvas.restore()
            }
        // Drawn at its whole-day position; on slices it does not touch, it lands outside the
        // bitmap.
        nowMinute?.let { minute ->
            val y = minute * 52 / 60f
            paint.color = Color.rgb(226, 72, 72)
            canvas.drawRect(38f, y, width, y + 2f, paint)
            canvas.drawCircle(38f, y + 1f, 3f, paint)
        }
        return bitmap
    }

    /**
     * Lays text out at the given width, scales it by fontScale and ellipsizes it after maxLines.
     * It returns the height so callers can stack the next line below.
     */
    private fun drawText(
        canvas: Canvas, value: String, x: Float, y: Float, width: Float,
        size: Float, color: Int, maxLines: Int, bold: Boolean = false
    ): Int {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size * fontScale
            this.color = color
            this.isFakeBoldText = bold
        }
        val layout = StaticLayout.Builder.obtain(value, 0, value.length, paint, width.toInt().coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
        canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
        return layout.height
    }
}

/**
 * Data-class equality covers every input that changes the pixels, so any differing field forces a
 * new render.
 */
internal data class RasterKey(
    val blocks: List<DayEventBlock>,
    val slice: Int,
    val width: Float,
    val scale: Float,
    val fontScale: Float,
    val surface: Int,
    val onSurface: Int,
    val nowMinute: Int?
)

/** Equality-keyed cache of rendered slices, bounded by their bitmap bytes. */
internal val rasterCache = object : LruCache<RasterKey, Bitmap>(
    16 * 1024 * 1024
) {
    /**
     * Counts bitmap bytes against the 16 MB budget, so the LRU evicts whole slices once the total
     * exceeds it.
     */
    override fun sizeOf(key: RasterKey, value: Bitmap) = value.allocationByteCount
}

/**
 * 545 gives "09:05", and 1440 gives "24:00".
 */
fun minuteText(minute: Int) = String.format("%02d:%02d", minute / 60, minute % 60)
