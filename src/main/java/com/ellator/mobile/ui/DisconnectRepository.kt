/*
 * Disconnects the repository, passing true when the snapshot's pending count is above zero.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.data.MobileSnapshot

internal suspend fun disconnectRepository(repository: LifeRepository, snapshot: MobileSnapshot) {
    repository.disconnect(snapshot.pending > 0)
}
