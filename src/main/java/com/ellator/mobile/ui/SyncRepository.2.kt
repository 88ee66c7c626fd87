package com.ellator.mobile.ui

import com.ellator.mobile.data.LifeRepository

/**
 * Suspends until sync returns; any exception it throws reaches the caller.
 */
private suspend fun syncRepository(repository: LifeRepository) {
    repository.sync()
}
