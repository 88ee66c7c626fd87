/*
 * Runs the repository's sync and suspends until it finishes; any exception reaches the caller.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.data.LifeRepository

private suspend fun syncRepository(repository: LifeRepository) {
    repository.sync()
}
