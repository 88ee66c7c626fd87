/*
 * Passes a sync request straight through to the repository.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.data.LifeRepository

internal suspend fun syncAction(repository: LifeRepository) {
    repository.sync()
}
