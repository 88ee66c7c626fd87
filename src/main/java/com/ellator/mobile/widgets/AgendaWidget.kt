/*
 * Renders a home-screen agenda widget from the repository's live snapshot stream. provideGlance
 * calls snapshot() on the repository, then collects its snapshots StateFlow inside the
 * composition, so each new value recomposes the widget. Items come from CalendarProjection for
 * today through today plus 14 days and go to AgendaContent.
 */
package com.ellator.mobile.widgets

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.CalendarItem
import com.ellator.mobile.model.CalendarProjection
import java.time.LocalDate

class AgendaWidget : GlanceAppWidget() {
    /**
     * Exact mode composes once for each widget's actual size.
     */
    override val sizeMode: SizeMode =
        SizeMode.Exact

    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val repo = LifeRepository.get(context)
        repo.snapshot()
        val snapshots = repo.snapshots
        provideContent {
            val snapshot = snapshots.collectAsState()
            val zone = CalendarProjection.zone
            // Today is recomputed in the projection's zone on each composition, so the window
            // follows that zone's date.
            val today = LocalDate.now(zone)
            // Agenda covers the next two weeks, ordered by start time then title.
            val items = snapshot.value.state?.let { state ->
                CalendarProjection.items(
                    state,
                    today,
                    today.plusDays(14),
                )
                    .sortedWith(compareBy<CalendarItem> { it.start }.thenBy { it.title })
            } ?: emptyList()
            // When the snapshot has no state, AgendaContent still receives the snapshot, with an
            // empty item list.
            LifeOsWidgetTheme { AgendaContent(snapshot.value, items, zone, today) }
        }
    }
}
