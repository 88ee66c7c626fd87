package com.ellator.mobile.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ellator.mobile.data.LifeRepository

/** A background sync; a failed one is retried later, a refused (blocked) one is not. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = LifeRepository.get(applicationContext)
        repository.sync(background = true)
        return if (repository.snapshot().error == null) Result.success() else Result.retry()
    }
}
