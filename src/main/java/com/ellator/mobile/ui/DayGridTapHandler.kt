/*
 * Turns a tap inside one hour row of a day grid into an event start time on a 15-minute step. The
 * row height is converted to pixels with the given density.
 */
package com.ellator.mobile.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

internal class DayGridTapHandler(
    private val date: java.time.LocalDate,
    private val hour: Int,
    private val hourHeight: androidx.compose.ui.unit.Dp,
    private val density: androidx.compose.ui.unit.Density,
    private val create: (java.time.LocalDate, java.time.LocalTime) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With hourHeight 60dp at density 2 (120px), a tap at y=50 gives 25 minutes, which becomes
        // 15. The value is clamped to 0..59, so the hour never rolls over.
        detectTapGestures(
            onTap = {
                // Vertical position within the hour row, snapped down to a 15-minute step
                val minutes = (it.y / with(density) { hourHeight.toPx() } * 60).roundToInt()
                    .coerceIn(0, 59)
                create(date, java.time.LocalTime.of(hour, minutes / 15 * 15))
            },
        )
    }
}
