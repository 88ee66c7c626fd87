/*
 * Queues a reminder-set action for a target, then requests notifications unless the list is empty;
 * unlike the defaults action, a null list also triggers the request.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.ReminderTarget

internal suspend fun reminderSetAction(
    repository: LifeRepository,
    target: ReminderTarget,
    list: List<Int>?,
    requestNotifications: () -> Unit,
) {
    val action = Actions.reminderSet(target, list)
    repository.enqueue(action)
    if (list == null || list.isNotEmpty()) {
        requestNotifications()
    }
}
