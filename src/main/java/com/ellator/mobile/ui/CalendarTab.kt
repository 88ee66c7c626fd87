/*
 * Shows the calendar tab and switches among its screens using a few saveable values: the selected
 * date (ISO text), the view name, the opened item, the draft being edited and the edit scope.
 * CalendarTab picks one screen per composition in a fixed order: editor, reminder dialog, task
 * dialog, event detail, then the date views, with the scope question laid over the detail.
 * CalendarViews draws the header and one of CalendarDay, the agenda list or CalendarMonth, each
 * reading CalendarProjection.items for its own range. CalendarEventEditor keeps every field as
 * text, builds the repeat rule only when save is pressed, and hands the rest to saveCalendarEvent.
 */
package com.ellator.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.data.MobileSnapshot
import com.ellator.mobile.model.CalendarItem
import com.ellator.mobile.model.CalendarProjection
import com.ellator.mobile.model.DayTimelineLayout
import com.ellator.mobile.model.EventDraft
import com.ellator.mobile.model.EventRepeat
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.ReminderPreferences
import com.ellator.mobile.model.RepeatFrequency
import com.ellator.mobile.model.toEventDraft
import com.ellator.mobile.widgets.MonthGridModel
import com.ellator.mobile.widgets.RU_LOCALE
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Russian-locale patterns: EEE is the short weekday name and MMMM the month name in the form it
 * takes after a day number, as in a full date heading.
 */
private val DAY_TITLE = DateTimeFormatter.ofPattern("EEE, d MMMM yyyy", RU_LOCALE)
/**
 * LLLL is the standalone month name, which for Russian differs from MMMM, so the month title reads
 * as a bare month and year.
 */
private val MONTH_TITLE = DateTimeFormatter.ofPattern("LLLL yyyy", RU_LOCALE)
private val SHORT_DATE = DateTimeFormatter.ofPattern("d MMM", RU_LOCALE)
private val ITEM_DATE = DateTimeFormatter.ofPattern("EEE, d MMMM", RU_LOCALE)
/**
 * A 24-hour time made only of digits needs no locale.
 */
private val ITEM_TIME = DateTimeFormatter.ofPattern("HH:mm")

/**
 * The «Календарь» tab: day, schedule and month views of CalendarProjection.items, the event
 * detail with its reminder and task dialogs, and the event editor. selectedDate is an ISO date.
 */
@Composable
fun CalendarTab(repository: LifeRepository, snapshot: MobileSnapshot, deepLink: DeepLink, requestNotifications: () -> Unit) {
    // A snapshot without state is drawn as an empty LifeState, so every screen below works on a
    // non-null state.
    val state = snapshot.state ?: LifeState()
    // Kept as ISO text; CalendarViews parses it on each composition and falls back to today's date
    // when it does not parse.
    val selectedDate = rememberSaveable { mutableStateOf(LocalDate.now(CalendarProjection.zone).toString()) }
    // One of "day", "agenda" or "month"; CalendarViews treats any other text as the day view in
    // its title, its back/forward step and its body.
    var view by rememberSaveable { mutableStateOf("day") }
    // The item whose detail or dialog is open; null shows the date views. CalendarItemSaver lets
    // it be restored along with the other saveable state.
    val opened = rememberSaveable(stateSaver = CalendarItemSaver) { mutableStateOf<CalendarItem?>(null) }
    // The draft the editor started from (the original of an edit); null while it is closed.
    val editing = rememberSaveable(stateSaver = EventDraftSaver) { mutableStateOf<EventDraft?>(null) }
    // "series" or "occurrence", set by edit; it decides whether the editor shows repeat fields and
    // is passed to the save for an edit.
    val eventEditScope = rememberSaveable { mutableStateOf("series") }
    // True while the question of editing one occurrence or the whole series is shown over the
    // detail.
    var choosingScope by rememberSaveable { mutableStateOf(false) }
    // "reminders" or "tasks" while one of the opened item's dialogs is shown.
    var dialog by rememberSaveable { mutableStateOf("") }
    // calendar_day (a reminder's tap) opens its date; the widgets' calendar_agenda and
    // calendar_month open those views. A link is applied once, not again when the tab returns.
    var handledRequestId by rememberSaveable { mutableLongStateOf(0L) }
    // Keyed on the request id, so the effect reruns only for a new request; handledRequestId is
    // saveable, so a restored or returning tab does not apply the same link twice.
    LaunchedEffect(deepLink.requestId) {
        // Example: "calendar_agenda" gives "agenda" and "calendar_month" gives "month"; a null
        // screen or any name outside these three gives null, and the link is ignored here.
        val target = deepLink.screen?.removePrefix("calendar_")?.takeIf { it in listOf("day", "agenda", "month") }
        // The screen != target test keeps only prefixed names: a bare "day" passes removePrefix
        // unchanged and is skipped. A request applies only if its id is above the last handled
        // one, and since that starts at 0, an id of 0 never applies.
        if (target != null && deepLink.screen != target && deepLink.requestId > handledRequestId) {
            handledRequestId = deepLink.requestId
            // A missing or unparseable date leaves the selected date as it was, while the view
            // still changes.
            deepLink.date?.let { runCatching { LocalDate.parse(it) }.getOrNull() }?.let { selectedDate.value = it.toString() }
            view = target
            // Clearing the opened item, the draft and any dialog lets the requested view actually
            // show, since each of them takes precedence over the views in the when below.
            opened.value = null
            editing.value = null
            dialog = ""
        }
    }
    // Copied into locals so the null checks below smart-cast them and edit sees the same values.
    val item = opened.value
    val original = editing.value
    // Only items from the "local" source whose seriesId names a series in the state are editable;
    // for any other item series is null, which hides the edit button and turns edit into a no-op.
    val series = item?.seriesId?.takeIf { item.sourceId == "local" }?.let { id -> state.calendarSeries.firstOrNull { it.id == id } }
    // edit opens the editor: scope "occurrence" starts from the opened item as a single draft, and
    // any other scope starts from the whole series.
    fun edit(scope: String) {
        if (item == null || series == null) return
        eventEditScope.value = scope
        // The occurrence draft takes its tags from the item itself.
        editing.value = if (scope == "occurrence") item.toEventDraft().copy(tags = item.tags) else series.toEventDraft()
    }
    when {
        // Branch order sets priority: an open editor hides everything else, then the reminder and
        // task dialogs, then the detail, and only with nothing open the date views. Repeat fields
        // are editable for a new event (no item) and for a series edit, not for one occurrence.
        // onSave calls the new-event saveEventDraft when no item is open, and otherwise the form
        // that also gets the item, the original draft and the scope.
        original != null -> CalendarEventEditor(
            state,
            original,
            allowRepeatEditing = item == null || eventEditScope.value != "occurrence",
            onSave = { draft ->
                if (item == null) saveEventDraft(draft, repository, requestNotifications, selectedDate)
                else saveEventDraft(repository, item, original, eventEditScope, selectedDate, draft)
            },
            onClose = {
                editing.value = null
                // The opened occurrence is stale after an edit, so the calendar shows again.
                opened.value = null
            },
        )
        // Both dialogs address the opened item through ReminderPreferences.target, recomputed at
        // each use; closing either one clears dialog and returns to the detail.
        item != null && dialog == "reminders" -> ReminderRuleDialog(
            state,
            ReminderPreferences.target(item),
            { reminderSetAction(repository, ReminderPreferences.target(item), it, requestNotifications) },
            { dialog = "" },
        )
        item != null && dialog == "tasks" -> EventTaskRulesDialog(
            state,
            ReminderPreferences.target(item),
            { eventTasksSetAction(repository, ReminderPreferences.target(item), it) },
            { dialog = "" },
        )
        // canEdit follows series, so items without a matching local series show no edit button.
        item != null -> CalendarEventDetail(
            item,
            canEdit = series != null,
            onEdit = {
                // Only a repeating series asks which occurrences the edit is for.
                if (series != null && (series.repeat.frequency != RepeatFrequency.none || series.birthday != null)) choosingScope = true
                else edit("series")
            },
            onReminders = { dialog = "reminders" },
            onTasks = { dialog = "tasks" },
            onClose = { opened.value = null },
        )
        else -> CalendarViews(state, selectedDate, view, { view = it }, { opened.value = it }) { date, time ->
            val start = date.atTime(time)
            // A new event lasts one hour. Example: a tap at 23:30 gives an end of 00:30 on the
            // next day, which is why the end date comes from end rather than from date.
            val end = start.plusHours(1)
            // No item is open while the views show, so saving this draft goes through the
            // new-event path of onSave above.
            editing.value = EventDraft(date, time, end.toLocalDate(), end.toLocalTime(), "")
        }
    }
    // Drawn after the when, so the question overlays the detail; the item check keeps it hidden
    // once the detail is closed.
    if (choosingScope && item != null) {
        AlertDialog(
            onDismissRequest = { choosingScope = false },
            confirmButton = {
                TextButton(
                    {
                        // The flag is cleared before edit so the question closes as the editor
                        // opens. Confirm edits one occurrence, the dismiss button edits the whole
                        // series, and tapping outside only closes.
                        choosingScope = false
                        edit("occurrence")
                    },
                    content = LifeOsAppSlots.editOccurrenceLabel,
                )
            },
            dismissButton = {
                TextButton(
                    {
                        choosingScope = false
                        edit("series")
                    },
                    content = LifeOsAppSlots.editSeriesLabel,
                )
            },
            title = LifeOsAppSlots.editScopeTitle,
        )
    }
}

/** The view switch, back/forward/today and the selected view; create opens a new event. */
@Composable
private fun CalendarViews(
    state: LifeState,
    selectedDate: MutableState<String>,
    view: String,
    onView: (String) -> Unit,
    open: (CalendarItem) -> Unit,
    create: (LocalDate, LocalTime) -> Unit,
) {
    // An unparseable stored date shows today in CalendarProjection.zone; the stored text stays as
    // it is until the user moves.
    val date = runCatching { LocalDate.parse(selectedDate.value) }.getOrElse { LocalDate.now(CalendarProjection.zone) }
    // Back and forward step by a day, a week of schedule or a month.
    fun move(step: Long) {
        // java.time clamps month steps: from the 31st of January, plusMonths(1) lands on the last
        // day of February, and stepping back does not restore the 31st.
        selectedDate.value = when (view) {
            "agenda" -> date.plusWeeks(step)
            "month" -> date.plusMonths(step)
            else -> date.plusDays(step)
        }.toString()
    }
    Column(Modifier.fillMaxSize()) {
        // The chips only switch the view and keep the selected date, so day, week and month all
        // start from it.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(view == "day", { onView("day") }, LifeOsAppSlots.dayViewLabel)
            FilterChip(view == "agenda", { onView("agenda") }, LifeOsAppSlots.agendaViewLabel)
            FilterChip(view == "month", { onView("month") }, LifeOsAppSlots.monthViewLabel)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Back and forward call move with -1 and 1, so the step size follows the current view.
            IconButton({ move(-1) }, content = LifeOsAppSlots.previousIcon)
            // The agenda title names seven days, date through date+6, the span its list loads.
            Text(
                when (view) {
                    "agenda" -> "${SHORT_DATE.format(date)} – ${SHORT_DATE.format(date.plusDays(6))}"
                    "month" -> MONTH_TITLE.format(date)
                    else -> DAY_TITLE.format(date)
                },
                Modifier.weight(1f).testTag("calendar_title"),
                style = MaterialTheme.typography.titleSmall,
            )
            IconButton({ move(1) }, content = LifeOsAppSlots.nextIcon)
            // Today resets only the date; the current view stays.
            TextButton(
                { selectedDate.value = LocalDate.now(CalendarProjection.zone).toString() },
                content = LifeOsAppSlots.todayButtonLabel,
            )
        }
        // The view takes the remaining height, and the add button is drawn over it at the bottom
        // end.
        Box(Modifier.weight(1f)) {
            when (view) {
                "agenda" -> {
                    // Loads the week starting at the selected date, not at a Monday.
                    val items = CalendarProjection.items(state, date, date.plusDays(7))
                    LazyColumn(Modifier.fillMaxSize().testTag("calendar_agenda")) {
                        // The row key comes from each item's id and the content type from
                        // AgendaItemsContentTypeDefault, which returns null for every row; the
                        // content is cast to the composable item type that the items call expects.
                        @Suppress("UNCHECKED_CAST")
                        items(
                            items.size,
                            AgendaItemsKey({ it.id }, items),
                            AgendaItemsContentType(AgendaItemsContentTypeDefault, items),
                            AgendaItemsContent(items, open) as @Composable LazyItemScope.(Int) -> Unit,
                        )
                    }
                }
                "month" -> CalendarMonth(state, date) { day ->
                    selectedDate.value = day.toString()
                    // A tapped day becomes the selected date and the day view opens on it.
                    onView("day")
                }
                else -> CalendarDay(state, date, open, create)
            }
            // The add button always proposes 09:00 on the selected date, whatever the view.
            FloatingActionButton(
                { create(date, LocalTime.of(9, 0)) },
                Modifier.align(Alignment.BottomEnd).padding(16.dp),
                content = LifeOsAppSlots.addIcon,
            )
        }
    }
}

/** All-day items on top, then 24 hour rows; a tap on an hour creates an event at that time. */
@Composable
private fun CalendarDay(state: LifeState, date: LocalDate, open: (CalendarItem) -> Unit, create: (LocalDate, LocalTime) -> Unit) {
    // Recomputed on each composition: the day's items go through DayTimelineLayout, which clips
    // timed items to minutes 0..1440 and assigns side-by-side columns to overlapping ones.
    val timeline = DayTimelineLayout.layout(date, CalendarProjection.items(state, date, date.plusDays(1)))
    // Every vertical position scales from this: minute m sits m × 48 / 60 dp down, so minute 90 is
    // 72 dp down.
    val hourHeight = 48.dp
    val labelWidth = 52.dp
    // Used to turn dp into pixels for the initial scroll, and passed to the tap handler.
    val density = LocalDensity.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Captured when the day view enters composition and refreshed only on resume, so the now line
    // does not move while the screen stays in front.
    var now by remember { mutableStateOf(LocalDateTime.now(CalendarProjection.zone)) }
    // The now line catches up whenever the app comes back to the front.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) now = LocalDateTime.now(CalendarProjection.zone)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect runs the returned DayGridObserverDisposable when lifecycleOwner changes
        // or the day view leaves composition.
        DayGridObserverDisposable(lifecycleOwner, observer)
    }
    val scroll = rememberScrollState()
    // Keyed on Unit, so it runs once each time the day view appears and opens it at 08:00 (8 × 48
    // = 384 dp, in pixels). Moving to another day reuses the same scroll state and keeps the
    // position.
    LaunchedEffect(Unit) { scroll.scrollTo(with(density) { (hourHeight * 8).roundToPx() }) }
    Column(Modifier.fillMaxSize()) {
        // All-day items sit above the scrolling grid, so they stay visible at any scroll position.
        timeline.allDay.forEach { allDay ->
            Text(
                allDay.title,
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 2.dp)
                    .background(itemColor(allDay), MaterialTheme.shapes.small)
                    .clickable { open(allDay) }
                    .padding(6.dp),
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Hour rows, event blocks and the now line share one scroll and one coordinate space;
        // maxWidth gives the width that the blocks divide.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll)) {
            Column {
                (0..23).forEach { hour ->
                    Row(Modifier.fillMaxWidth().height(hourHeight)) {
                        // The label column is labelWidth wide, the same amount by which every
                        // block and the now line are shifted right.
                        Text(
                            "%02d:00".format(hour),
                            Modifier.width(labelWidth).padding(start = 8.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Even hours get a stronger tint than odd ones. pointerInput is keyed on
                        // date and hour, so the tap handler restarts with the new values when the
                        // day changes.
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (hour % 2 == 0) 0.3f else 0.15f))
                                .testTag("calendar_hour_$hour")
                                .pointerInput(date, hour, block = DayGridTapHandler(date, hour, hourHeight, density, create)),
                        )
                    }
                }
            }
            // The area right of the labels; blocks split it evenly among their group's columns.
            val width = maxWidth - labelWidth
            // Example: with 300 dp to share, a block in column 1 of 3 from minute 540 to 600 sits
            // 52 + 100 = 152 dp right and 432 dp down, and is 100 dp wide and 48 dp tall.
            timeline.timed.forEach { block ->
                Text(
                    block.item.title,
                    Modifier
                        .offset(labelWidth + width / block.columnCount * block.column, hourHeight * block.startMinute / 60)
                        .width(width / block.columnCount)
                        .height(hourHeight * (block.endMinute - block.startMinute) / 60)
                        .padding(1.dp)
                        .background(itemColor(block.item), MaterialTheme.shapes.small)
                        .clickable { open(block.item) }
                        .padding(4.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Drawn only when the shown date is today by the captured now; 14:30 is minute 870, so
            // the line sits 696 dp down.
            if (now.toLocalDate() == date) {
                Box(
                    Modifier
                        .offset(labelWidth, hourHeight * (now.hour * 60 + now.minute) / 60)
                        .width(width)
                        .height(2.dp)
                        .background(MaterialTheme.colorScheme.error),
                )
            }
        }
    }
}

/** Six weeks from the Monday before the 1st; a tap on a day opens it in the day view. */
@Composable
private fun CalendarMonth(state: LifeState, date: LocalDate, openDay: (LocalDate) -> Unit) {
    // The loop below steps through WEEKS × DAYS_PER_WEEK days, starting from MonthGridModel's
    // first cell.
    val month = YearMonth.from(date)
    val gridStart = MonthGridModel.firstCell(month)
    // Items are loaded from the first cell to MonthGridModel.endExclusive, so days of neighbouring
    // months shown in the grid can list items too.
    val itemsByDate = MonthGridModel.itemsByDate(month, CalendarProjection.items(state, gridStart, MonthGridModel.endExclusive(month)))
    val today = LocalDate.now(CalendarProjection.zone)
    Column(Modifier.fillMaxSize().padding(horizontal = 4.dp)) {
        Row(Modifier.fillMaxWidth()) {
            // WEEKDAYS runs Monday to Sunday, matching a grid that starts on a Monday.
            WEEKDAYS.forEach { Text(it, Modifier.weight(1f), style = MaterialTheme.typography.labelSmall) }
        }
        (0 until MonthGridModel.WEEKS).forEach { week ->
            Row(Modifier.fillMaxWidth().weight(1f)) {
                (0 until MonthGridModel.DAYS_PER_WEEK).forEach { index ->
                    val day = gridStart.plusDays(week * 7L + index)
                    // A day with no items gets an empty list and shows only its number.
                    val dayItems = itemsByDate[day].orEmpty()
                    // The selected date is shaded; a tap on any cell, including one from another
                    // month, opens that day.
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(1.dp)
                            .background(if (day == date) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                            .clickable { openDay(day) }
                            .testTag("calendar_month_$day"),
                    ) {
                        Text(
                            day.dayOfMonth.toString(),
                            style = MaterialTheme.typography.labelMedium,
                            color = when {
                                day == today -> MaterialTheme.colorScheme.primary
                                // Today keeps its colour even when it falls outside the shown
                                // month, because the today case is checked first.
                                day.month != date.month -> MaterialTheme.colorScheme.outline
                                else -> MaterialTheme.colorScheme.onSurface
                            },
                        )
                        // At most three titles per cell; further items are neither shown nor
                        // counted.
                        dayItems.take(3).forEach {
                            Text(it.title, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis, color = itemColor(it))
                        }
                    }
                }
            }
        }
    }
}

/** One row of the schedule list: colour dot, title, date and time, place. */
@Composable
private fun CalendarRowContent(item: CalendarItem, open: (CalendarItem) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { open(item) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).background(itemColor(item), CircleShape))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, textDecoration = if (item.done) TextDecoration.LineThrough else null)
            // Blank parts are dropped before joining, so an item with no location shows only its
            // time text, with no trailing separator.
            Text(
                listOf(itemWhen(item), item.location).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * A composable lambda held as a value, so CalendarRow can call it with an explicit Composer.
 */
private val calendarRowLambda: @Composable (CalendarItem, (CalendarItem) -> Unit) -> Unit =
    { item, open -> CalendarRowContent(item, open) }

/**
 * The row with an explicit Composer, for the hand-lowered AgendaItemsContent: calls the
 * composable lambda through its lowered type (a plain checkcast, since Kotlin's function-type
 * cast checks an arity that a composable lambda does not have).
 */
fun CalendarRow(item: CalendarItem, open: (CalendarItem) -> Unit, composer: Composer, changed: Int) {
    val lowered: (CalendarItem, (CalendarItem) -> Unit, Composer, Int) -> Unit = uncheckedCast(calendarRowLambda)
    lowered(item, open, composer, changed)
}

/** The opened item: when and where, notes with links, and its edit, reminder and task actions. */
@Composable
private fun CalendarEventDetail(
    item: CalendarItem,
    canEdit: Boolean,
    onEdit: () -> Unit,
    onReminders: () -> Unit,
    onTasks: () -> Unit,
    onClose: () -> Unit,
) {
    // The whole detail scrolls, so long notes do not hide the buttons below them.
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClose, content = LifeOsAppSlots.backIcon)
            Text(item.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Editing is offered only when canEdit, that is, when a local series was found.
            if (canEdit) IconButton(onEdit, content = LifeOsAppSlots.editIcon)
        }
        Text(itemWhen(item), color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (item.location.isNotBlank()) Text(item.location)
        if (item.notes.isNotBlank()) LinkedText(item.notes)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onReminders, content = LifeOsAppSlots.remindButtonLabel)
            // The tasks button needs a seriesId, while reminders are offered for every item.
            if (item.seriesId != null) OutlinedButton(onTasks, content = LifeOsAppSlots.eventTasksButtonLabel)
        }
    }
}

/**
 * The event form, started from initial; saveCalendarEvent checks it and hands the draft to onSave.
 * Repeat fields show only while allowRepeatEditing (not for a single occurrence).
 */
@Composable
private fun CalendarEventEditor(
    state: LifeState,
    initial: EventDraft,
    allowRepeatEditing: Boolean,
    onSave: suspend (EventDraft) -> Unit,
    onClose: () -> Unit,
) {
    // Fields are remembered without keys, so initial is read only when the editor first appears;
    // every field is held as text and parsed at save time.
    val birthdayMode = rememberSaveable { mutableStateOf(initial.birthday != null) }
    val birthdayName = rememberSaveable { mutableStateOf(initial.birthday?.name.orEmpty()) }
    // Held by enum name; the save turns it back with RepeatFrequency.valueOf, and the REPEATS keys
    // use the same names.
    val repeatFrequency = rememberSaveable { mutableStateOf(initial.repeat.frequency.name) }
    val intervalText = rememberSaveable { mutableStateOf(initial.repeat.interval.toString()) }
    // When the initial rule has both an until date and a count, the until date wins.
    val repeatEnd = rememberSaveable {
        mutableStateOf(if (initial.repeat.until != null) "until" else if (initial.repeat.count != null) "count" else "never")
    }
    val until = rememberSaveable { mutableStateOf(initial.repeat.until.orEmpty()) }
    val count = rememberSaveable { mutableStateOf(initial.repeat.count?.toString().orEmpty()) }
    // Without saved weekdays, the start date's ISO day number is used (Monday 1 to Sunday 7), so a
    // Wednesday start gives [3].
    val weekdays = rememberSaveable { mutableStateOf(initial.repeat.weekdays ?: listOf(initial.startDate.dayOfWeek.value)) }
    val startDate = rememberSaveable { mutableStateOf(initial.startDate.toString()) }
    val title = rememberSaveable { mutableStateOf(initial.title) }
    val endDate = rememberSaveable { mutableStateOf(initial.endDate.toString()) }
    val allDay = rememberSaveable { mutableStateOf(initial.allDay) }
    val startTime = rememberSaveable { mutableStateOf(initial.startTime.toString()) }
    val endTime = rememberSaveable { mutableStateOf(initial.endTime.toString()) }
    val location = rememberSaveable { mutableStateOf(initial.location) }
    val notes = rememberSaveable { mutableStateOf(initial.notes) }
    val selectedTags = rememberSaveable { mutableStateOf(initial.tags) }
    // Shown under the form; every field change and chip tap clears it.
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    // Not saveable, so it is false again after the activity is recreated; while it is true, both
    // buttons are disabled.
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The chip tags are "event_birthday" and "event_allDay"; each chip flips only its own
            // flag.
            EditorChips(error, listOf("birthday" to "День рождения", "allDay" to "Весь день"), { if (it == "birthday") birthdayMode.value else allDay.value }, "event") {
                if (it == "birthday") birthdayMode.value = !birthdayMode.value else allDay.value = !allDay.value
            }
            // Birthday mode hides the title, times, repeat and place fields and asks only for a
            // name and a date; tags and notes stay.
            if (birthdayMode.value) {
                EditorField(error, birthdayName, "Имя", "event_birthday_name")
                EditorField(error, startDate, "Дата", "event_start_date")
            } else {
                OutlinedTextField(
                    title.value,
                    {
                        title.value = it
                        error.value = null
                    },
                    Modifier.fillMaxWidth().testTag("event_title"),
                    label = LifeOsAppSlots.titleLabel,
                    singleLine = true,
                )
                EditorField(error, startDate, "Дата начала", "event_start_date")
                // Time fields are hidden for all-day events, but their text is kept and still
                // passed to the save.
                if (!allDay.value) EditorField(error, startTime, "Время начала", "event_start_time")
                EditorField(error, endDate, "Дата окончания", "event_end_date")
                if (!allDay.value) EditorField(error, endTime, "Время окончания", "event_end_time")
                // Hidden when only one occurrence is being edited.
                if (allowRepeatEditing) {
                    EditorChips(error, REPEATS, { it == repeatFrequency.value }, "repeat") { repeatFrequency.value = it }
                    if (repeatFrequency.value != "none") {
                        EditorField(error, intervalText, "Интервал", "event_interval")
                        if (repeatFrequency.value == "weekly") {
                            // Chip keys "1" to "7" are the list index plus one, so they equal ISO
                            // weekday numbers; a tap toggles that day and may leave none selected.
                            EditorChips(error, WEEKDAYS.mapIndexed { index, day -> (index + 1).toString() to day }, { it.toInt() in weekdays.value }, "weekday") {
                                val day = it.toInt()
                                weekdays.value = if (day in weekdays.value) weekdays.value - day else weekdays.value + day
                            }
                        }
                        EditorChips(error, REPEAT_ENDS, { it == repeatEnd.value }, "repeat_end") { repeatEnd.value = it }
                        if (repeatEnd.value == "until") EditorField(error, until, "Дата окончания повторов", "event_until")
                        if (repeatEnd.value == "count") EditorField(error, count, "Число повторов", "event_count")
                    }
                }
                EditorField(error, location, "Место", "event_location")
            }
            // Tag chips appear only when the state has tags; a tag with a blank title shows its
            // id.
            if (state.tags.isNotEmpty()) {
                Text("Сферы", style = MaterialTheme.typography.labelMedium)
                EditorChips(error, state.tags.map { it.id to it.title.ifBlank { it.id } }, { it in selectedTags.value }, "event_tag") {
                    selectedTags.value = if (it in selectedTags.value) selectedTags.value - it else selectedTags.value + it
                }
            }
            OutlinedTextField(
                notes.value,
                {
                    notes.value = it
                    error.value = null
                },
                Modifier.fillMaxWidth().testTag("event_notes"),
                label = LifeOsAppSlots.notesLabel,
            )
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClose, Modifier.height(48.dp), enabled = !saving.value, content = LifeOsAppSlots.editorCancelLabel)
            Spacer(Modifier.weight(1f))
            Button(
                {
                    // saving turns true before the save starts and is passed to saveCalendarEvent
                    // together with error.
                    saving.value = true
                    error.value = null
                    // Built from the text fields: an interval that is not a number becomes 1,
                    // weekdays are sent sorted and only for weekly, monthlyMode is carried over
                    // from initial because no field edits it, and until or count are set only for
                    // the chosen end. Example: interval "x", end "count" and count "5" give
                    // interval 1 and count 5.
                    val repeat = EventRepeat(
                        RepeatFrequency.valueOf(repeatFrequency.value),
                        intervalText.value.toIntOrNull() ?: 1,
                        weekdays.value.sorted().takeIf { repeatFrequency.value == "weekly" },
                        initial.repeat.monthlyMode,
                        until.value.trim().takeIf { repeatEnd.value == "until" },
                        count.value.toIntOrNull().takeIf { repeatEnd.value == "count" },
                    )
                    // Launched in the composition's scope, so it is cancelled if the editor leaves
                    // composition; the arguments are positional and must keep saveCalendarEvent's
                    // parameter order.
                    scope.launch {
                        saveCalendarEvent(
                            allowRepeatEditing, repeat, initial, onSave, onClose, birthdayMode, birthdayName,
                            repeatFrequency, intervalText, repeatEnd, until, count, weekdays, startDate, title,
                            endDate, allDay, startTime, endTime, location, notes, selectedTags, error, saving,
                        )
                    }
                },
                Modifier.height(48.dp).testTag("event_save"),
                enabled = !saving.value,
                content = LifeOsAppSlots.saveButtonLabel,
            )
        }
    }
}

/**
 * A single-line field; every change clears the form error.
 */
@Composable
private fun EditorField(error: MutableState<String?>, value: MutableState<String>, label: String, tag: String) = OutlinedTextField(
    value.value,
    {
        value.value = it
        error.value = null
    },
    Modifier.fillMaxWidth().testTag(tag),
    label = { Text(label) },
    singleLine = true,
)

/** A scrolling row of chips; each chip's tag is "<tag>_<key>". */
@Composable
private fun EditorChips(
    error: MutableState<String?>,
    options: List<Pair<String, String>>,
    selected: (String) -> Boolean,
    tag: String,
    onClick: (String) -> Unit,
) = Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    options.forEach { (key, label) ->
        FilterChip(
            selected(key),
            {
                onClick(key)
                error.value = null
            },
            { Text(label) },
            Modifier.testTag("${tag}_$key"),
        )
    }
}

/**
 * Monday comes first, so index + 1 equals java.time's DayOfWeek value, which the weekday chips
 * rely on.
 */
private val WEEKDAYS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
/**
 * The keys are RepeatFrequency constant names, so a chip key can go straight into valueOf.
 */
private val REPEATS = listOf(
    "none" to "Не повторять",
    "daily" to "Ежедневно",
    "weekly" to "Еженедельно",
    "monthly" to "Ежемесячно",
    "yearly" to "Ежегодно",
)
/**
 * The keys are the values that repeatEnd holds.
 */
private val REPEAT_ENDS = listOf("never" to "Без конца", "until" to "До даты", "count" to "Число раз")

/**
 * Both ends are shown in CalendarProjection.zone. An all-day item shows only its start date; a
 * timed one shows the start date and both times, for example 10:00–11:30, even when the end falls
 * on a later day.
 */
private fun itemWhen(item: CalendarItem): String {
    val start = item.start.atZone(CalendarProjection.zone)
    val end = item.end.atZone(CalendarProjection.zone)
    return if (item.allDay) "${ITEM_DATE.format(start)}, весь день"
    else "${ITEM_DATE.format(start)}, ${ITEM_TIME.format(start)}–${ITEM_TIME.format(end)}"
}

// A colour the server sent in another form falls back to the theme's primary-like default.
private fun itemColor(item: CalendarItem): Color =
    runCatching { Color(android.graphics.Color.parseColor(item.color)) }.getOrElse { Color(0xFF6677DD) }
