/*
 * Queues event saves on the repository. One overload creates an event; the other updates a whole
 * series or a single occurrence of the opened item. Either one may then move selectedDate to the
 * draft's start date.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.CalendarItem
import com.ellator.mobile.model.EventDraft
import com.ellator.mobile.model.RepeatFrequency

internal suspend fun saveEventDraft(
  draft: EventDraft,
  repository: LifeRepository,
  requestNotifications: () -> Unit,
  selectedDate: MutableState<String>,
) {
  repository.enqueue(Actions.eventCreate(draft))
  selectedDate.value = draft.startDate.toString()
  // requestNotifications runs only for drafts with a birthday, after the create action is queued.
  if (draft.birthday != null) requestNotifications()
}

internal suspend fun saveEventDraft(
    repository: LifeRepository,
    opened: CalendarItem,
    original: EventDraft,
    eventEditScope: MutableState<String>,
    selectedDate: MutableState<String>,
    draft: EventDraft,
) {
    // A missing snapshot state or a series that no longer exists throws before anything is queued.
    val state = repository.snapshot().state ?: error("Нет данных календаря")
    require(state.calendarSeries.any { it.id == opened.seriesId }) { "Событие больше недоступно" }
    // "occurrence" edits only the opened instance; otherwise the whole series is updated
    val action = if (eventEditScope.value == "occurrence") {
        Actions.eventOverride(opened.seriesId!!, opened.occurrenceDate!!, draft, original)
    } else {
        Actions.eventUpdate(opened.seriesId!!, draft, original)
    }
    repository.enqueue(action)
    // Editing a whole repeating series leaves the selected date unchanged.
    if (eventEditScope.value == "occurrence" || original.repeat.frequency == RepeatFrequency.none) {
        selectedDate.value = draft.startDate.toString()
    }
}
