package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.EventDraft

internal suspend fun saveEventDraft(
  draft: EventDraft,
  repository: LifeRepository,
  requestNotifications: () -> Unit,
  selectedDate: MutableState<String>,
) {
  // Queue first; if enqueue throws, the date and notification request are left untouched.
  repository.enqueue(Actions.eventCreate(draft))
  selectedDate.value = draft.startDate.toString()
  // Notifications are requested only for drafts that have a birthday.
  if (draft.birthday != null) requestNotifications()
}
