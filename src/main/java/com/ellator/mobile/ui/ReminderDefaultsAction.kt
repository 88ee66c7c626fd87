/*
 * Queues a reminder-defaults action for a scope id, then requests notifications only when the list
 * has entries; a null or empty list skips the request.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions

internal suspend fun reminderDefaultsAction(
    repository: LifeRepository,
    scopeId: String?,
    list: List<Int>?,
    requestNotifications: () -> Unit,
) {
    val action = Actions.reminderDefaults(scopeId, list)
    repository.enqueue(action)
    if (list != null && list.isNotEmpty()) {
        requestNotifications()
    }
}
