/*
 * Runs SyncWorker through WorkManager's test driver against a StubSession. Queuing an action
 * through the repository schedules the one-time unique work life-os-sync, which pushes it to the
 * server. SyncScheduler.periodic schedules life-os-sync-periodic, which pulls state changed on the
 * server. A repository that never recorded a foreground gets success from its background sync, yet
 * stays blocked with its state unchanged until recordForeground.
 */
package com.ellator.mobile.work

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.data.StubSession
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Card
import com.ellator.mobile.model.LifeState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncSchedulerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val session = StubSession()

    @After
    fun tearDown() = session.close()

    // Meets the unique work's constraints (and period), then waits until [done]: CoroutineWorker
    // runs on Dispatchers.Default.
    private fun run(name: String, periodic: Boolean = false, done: () -> Boolean) {
        // single() throws unless exactly one work is queued under the name.
        val id = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        driver.setAllConstraintsMet(id)
        if (periodic) driver.setPeriodDelayMet(id)
        // Polls for up to 10 s and returns quietly on timeout; the caller's assertions then fail.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun enqueueAndPeriodicRunTheWorkerWhichSyncs() = runBlocking {
        val repository = session.connect()
        // enqueue's hook schedules the one-time sync
        repository.enqueue(Actions.capture("Позвонить"))
        // Once the one-time work has succeeded, nothing is pending and the server holds the
        // captured card.
        run("life-os-sync") { WorkManager.getInstance(context).getWorkInfosForUniqueWork("life-os-sync").get().single().state == WorkInfo.State.SUCCEEDED }
        assertEquals(0, repository.snapshot().pending)
        assertEquals(listOf("Позвонить"), session.server.state(StubSession.LOGIN).cards.map { it.title })

        // A server-side change the device has not yet seen.
        session.account.state = LifeState(cards = listOf(Card("t2", "С другого устройства")))
        SyncScheduler.periodic(context)
        // The periodic run counts as done only when the local snapshot equals the server's state.
        run("life-os-sync-periodic", periodic = true) { repository.snapshots.value.state == session.account.state }
        assertEquals(session.account.state, repository.snapshot().state)
    }

    @Test
    fun backgroundSyncOfSessionNeverInFrontIsBlocked() = runBlocking {
        // Connected without any recordForeground call, so the session has never been in front.
        val repository = LifeRepository.get(context)
        repository.connect(session.server.url, StubSession.PASSWORD, StubSession.LOGIN)
        session.account.state = LifeState(cards = listOf(Card("t2", "Новое")))
        val worker = TestListenableWorkerBuilder<SyncWorker>(context).build()

        // The worker reports success even though the sync is blocked, and the state stays the
        // empty LifeState.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertTrue(repository.snapshot().blocked)
        assertEquals(LifeState(), repository.snapshot().state)

        // After recordForeground, a fresh worker run pulls the server state.
        repository.recordForeground()
        assertFalse(repository.snapshot().blocked)
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<SyncWorker>(context).build().doWork())
        assertEquals(session.account.state, repository.snapshot().state)
    }
}
