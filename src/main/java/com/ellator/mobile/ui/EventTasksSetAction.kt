/*
 * Builds an event-tasks-set action for the target from a rule list, which may be null, and queues
 * it in the repository.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.EventTaskRule
import com.ellator.mobile.model.ReminderTarget

internal suspend fun eventTasksSetAction(
    repository: LifeRepository,
    target: ReminderTarget,
    list: List<EventTaskRule>?,
) {
    val action = Actions.eventTasksSet(target, list)
    repository.enqueue(action)
}
