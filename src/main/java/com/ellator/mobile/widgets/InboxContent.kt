/*
 * Draws the Inbox widget from the card list and the snapshot, with boardId and columnId giving the
 * current filter. The filter choices come from the snapshot's boards and form a cycle. The title
 * is wired to InboxFilterAction with the ids of the choice after the current one. Each card row is
 * wired to CompleteCardAction with that card's id. Cards are shown in the order given, and none
 * are filtered here.
 */
package com.ellator.mobile.widgets

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.action.mutableActionParametersOf
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.ellator.mobile.R
import com.ellator.mobile.data.MobileSnapshot
import com.ellator.mobile.model.Card
import com.ellator.mobile.ui.QuickCaptureActivity

/**
 * The open cards with a done button each. The title names the filter; a tap moves on to the next
 * one (inbox, then each board and each of its columns). The add button opens quick capture for
 * the same place.
 */
@Composable
internal fun InboxContent(prefs: Preferences, cards: List<Card>, snapshot: MobileSnapshot, boardId: String?, columnId: String?) {
    val context = LocalContext.current
    // The order is the inbox, then each board followed by its columns. One board Дом with columns
    // Сделать and Готово gives four choices: Входящие, Дом, Дом · Сделать, Дом · Готово. The inbox
    // entry is always present, so the list is never empty.
    val choices = listOf(FilterChoice(null, null, "Входящие")) + snapshot.state?.boards.orEmpty().flatMap { board ->
        listOf(FilterChoice(board.id, null, board.title)) +
            board.columns.map { column -> FilterChoice(board.id, column.id, "${board.title} · ${column.title}") }
    }
    // This is -1 when the stored pair matches no choice, for example a board that the snapshot no
    // longer holds.
    val current = choices.indexOfFirst { it.boardId == boardId && it.columnId == columnId }
    // The modulo wraps the last choice back to the inbox: with four choices, (3 + 1) % 4 = 0. An
    // unmatched current also lands on the inbox: (-1 + 1) % 4 = 0. The size is at least 1, so the
    // modulo never divides by zero.
    val next = choices[(current + 1) % choices.size]
    Column(modifier = GlanceModifier.fillMaxSize().background(GlanceTheme.colors.widgetBackground).padding(8.dp)) {
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // For an unmatched filter, getOrNull(-1) is null and the title falls back to the inbox
            // label.
            Text(
                text = choices.getOrNull(current)?.label ?: choices.first().label,
                modifier = GlanceModifier.defaultWeight().padding(horizontal = 4.dp).clickable(
                    actionRunCallback<InboxFilterAction>(
                        mutableActionParametersOf().apply {
                            // Only non-null ids are set. A missing key reads as null in
                            // InboxFilterAction, and setFilter then removes it, so choosing the
                            // inbox clears both stored ids.
                            next.boardId?.let { set(WidgetActionKeys.BOARD_ID, it) }
                            next.columnId?.let { set(WidgetActionKeys.COLUMN_ID, it) }
                        },
                    ),
                ),
                maxLines = 1,
                style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
            // Quick capture gets the current filter, not the next one.
            WidgetIconButton(
                "Добавить", R.drawable.ic_widget_add,
                actionStartActivity(
                    Intent(context, QuickCaptureActivity::class.java).apply {
                        // The extras are put only when the ids are non-null, so a capture from the
                        // inbox carries neither of them.
                        boardId?.let { putExtra("captureBoardId", it) }
                        columnId?.let { putExtra("captureColumnId", it) }
                    },
                ),
                primary = true,
            )
        }
        WidgetStatusLine(snapshot)
        if (cards.isEmpty()) {
            // A null state gets the sign-in prompt. A loaded state with no cards gets the empty
            // message.
            EmptyAction(if (snapshot.state == null) "Войдите в приложение" else "Пусто. Открыть приложение", "inbox", boardId, columnId)
        } else {
            LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
                // Each row's item id comes from the hash of the card id, so a row keeps the same
                // id across redraws while its card id stays the same.
                items(cards, itemId = { it.id.hashCode().toLong() }) { card ->
                    Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The done button carries only the card id, and CompleteCardAction works
                        // from that id.
                        WidgetIconButton(
                            "Готово", R.drawable.ic_widget_check,
                            actionRunCallback<CompleteCardAction>(actionParametersOf(WidgetActionKeys.CARD_ID to card.id)),
                            filled = false,
                        )
                        Text(
                            text = card.title,
                            modifier = GlanceModifier.defaultWeight(),
                            maxLines = 2,
                            style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 13.sp),
                        )
                    }
                }
            }
        }
    }
}
