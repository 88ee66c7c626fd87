/*
 * Renders a Glance home-screen widget that lists up to 40 open cards, taken from the inbox or from
 * a board set in each widget's Preferences state. provideGlance calls snapshot() on the repository
 * before composing, then collects its snapshots flow so the list recomposes when data changes.
 */
package com.ellator.mobile.widgets

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Card
import com.ellator.mobile.model.Placement

class InboxWidget : GlanceAppWidget() {
    override val sizeMode: SizeMode = SizeMode.Exact
    /**
     * currentState<Preferences>() below depends on this Preferences-backed definition.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val repo = LifeRepository.get(context)
        repo.snapshot()
        provideContent {
            val snapshot by repo.snapshots.collectAsState()
            val prefs = currentState<Preferences>()
            val boardId = WidgetState.boardId(prefs)
            val columnId = WidgetState.columnId(prefs)
            // Open cards in the inbox, or on the configured board (and column, if set)
            val matches = remember(boardId, columnId) {
                { card: Card ->
                    !card.done && !card.archived && (
                        if (boardId == null) card.placement == Placement.inbox else card.placement == Placement.board && card.boardId == boardId && (columnId == null || card.columnId == columnId)
                        )
                }
            }
            // A null state gives an empty list. The lazy sequence stops scanning at the 40th
            // match, so with 50 matching cards only the first 40 in order are kept.
            val cards = (snapshot.state?.cards.orEmpty())
                .asSequence()
                .filter(matches)
                .take(40)
                .toList()
            LifeOsWidgetTheme { InboxContent(prefs, cards, snapshot, boardId, columnId) }
        }
    }
}
