/*
 * Renders a Glance widget showing one day's timeline. It takes a data snapshot from LifeRepository
 * unless one was passed in, reads the selected day from the widget's Preferences state, and lays
 * out that day's calendar items. Values passed to the constructor replace live data, and a passed
 * timeline is used only when its date matches the selected day. The root container is a Column or
 * a Row depending on the parity of a viewport generation counter in preferences, and it holds the
 * same DayContent either way.
 */
package com.ellator.mobile.widgets

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.currentState
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.data.MobileSnapshot
import com.ellator.mobile.model.CalendarProjection
import com.ellator.mobile.model.DayTimeline
import com.ellator.mobile.model.DayTimelineLayout
import java.time.ZonedDateTime

/** Day timeline widget; the root container alternates with the viewport generation. */
class DayWidget(
    private val renderSnapshot: MobileSnapshot? = null,
    private val renderNow: ZonedDateTime? = null,
    private val renderTimeline: DayTimeline? = null,
) : GlanceAppWidget() {
    override val sizeMode: SizeMode = SizeMode.Exact

    /**
     * Preferences-backed state is what lets currentState<Preferences>() inside provideContent read
     * the selected day and the viewport generation.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val repository = LifeRepository.get(context)
        // The snapshot is resolved once, before provideContent, so recompositions triggered by
        // state changes reuse it without querying the repository again.
        val snapshot = renderSnapshot ?: repository.snapshot()
        provideContent {
            val preferences = currentState<Preferences>()
            val todayTime = renderNow ?: ZonedDateTime.now(CalendarProjection.zone)
            val today = todayTime.toLocalDate()
            val date = WidgetState.day(preferences, today)
            // A passed timeline for another date is discarded. The layout is then built from items
            // in the interval starting at date and ending at date plus one day, and a null
            // snapshot state yields an empty item list.
            val timeline = renderTimeline.takeIf { it?.date == date } ?: DayTimelineLayout.layout(
                date,
                snapshot.state?.let { CalendarProjection.items(it, date, date.plusDays(1)) }.orEmpty(),
            )
            LifeOsWidgetTheme {
                val nowMinute = DayWidgetViewport.nowMinute(date, todayTime)
                // A missing key counts as 0, which gives a Column; for example, generation 3 is
                // odd and gives a Row.
                val generation = preferences[WidgetState.DAY_VIEWPORT_GENERATION] ?: 0L
                if (generation % 2L == 0L) {
                    Column(
                        modifier = GlanceModifier.fillMaxSize(),
                    ) {
                        DayContent(
                            snapshot = snapshot,
                            timeline = timeline,
                            today = today,
                            nowMinute = nowMinute,
                        )
                    }
                } else {
                    Row(
                        modifier = GlanceModifier.fillMaxSize(),
                    ) {
                        DayContent(
                            snapshot = snapshot,
                            timeline = timeline,
                            today = today,
                            nowMinute = nowMinute,
                        )
                    }
                }
            }
        }
    }
}
