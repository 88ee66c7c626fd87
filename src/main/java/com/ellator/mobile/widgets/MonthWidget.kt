/*
 * Renders one instance of the month widget. provideGlance loads a repository snapshot before
 * composing. Inside provideContent it collects snapshot updates and reads the instance's
 * Preferences state to get the anchored month. It then asks CalendarProjection for items from the
 * grid's first cell to its exclusive end, so days from neighbouring months shown in the grid get
 * items too. Finally it draws MonthContent under LifeOsWidgetTheme.
 */
package com.ellator.mobile.widgets

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.datastore.preferences.core.Preferences
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.CalendarProjection
import java.time.YearMonth

/**
 * Month widget: a six-week Monday-first grid of day cells built from the
 * repository snapshot, anchored to the month kept in the widget state.
 */
class MonthWidget : GlanceAppWidget() {
    /**
     * Exact sizing composes for the exact size the launcher reports.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    /**
     * This is the same store that currentState<Preferences>() and the click actions'
     * getAppWidgetState read.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val repository = LifeRepository.get(context)
        repository.snapshot()
        provideContent {
            val snapshot by repository.snapshots.collectAsState()
            val prefs = currentState<Preferences>()
            // YearMonth.from drops the day of the stored date, so any day within a month anchors
            // that month.
            val month = YearMonth.from(WidgetState.month(prefs))
            // When the snapshot holds no state, the grid gets an empty list instead of failing.
            val items = snapshot.state?.let {
                CalendarProjection.items(it, MonthGridModel.firstCell(month), MonthGridModel.endExclusive(month))
            } ?: emptyList()
            LifeOsWidgetTheme {
                MonthContent(prefs, snapshot, month, items)
            }
        }
    }
}
