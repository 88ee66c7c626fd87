@file:JvmName("DayWidgetRasterKt")

package com.ellator.mobile.widgets

import android.graphics.Bitmap
import android.util.LruCache

internal data class RasterKey(
    val blocks: List<com.ellator.mobile.model.DayEventBlock>,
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
     * Entries are weighed in bytes, so the 16 MiB limit bounds bitmap memory rather than entry
     * count.
     */
    override fun sizeOf(key: RasterKey, value: Bitmap) = value.allocationByteCount
}

/**
 * For example, 605 becomes "10:05", and an end minute of 1440 becomes "24:00".
 */
fun minuteText(minute: Int) = String.format("%02d:%02d", minute / 60, minute % 60)
