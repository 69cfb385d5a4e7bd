/*
 * Syncs pending logouts in the background through WorkManager. enqueue schedules one job under a
 * unique name that needs a connected network. doWork asks a fresh repository to sync pending
 * logouts. While some remain it returns retry, so WorkManager reruns it with exponential backoff.
 * Once none remain, it schedules a push token sync and succeeds.
 */
package com.briberen.app.push

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.briberen.app.data.BriberenRepository
import java.util.concurrent.TimeUnit

internal class BriberenLogoutSyncWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val repository = BriberenRepository(applicationContext)
        // true means logouts are still pending and the work should be retried
        val pending = repository.syncPendingLogouts()
        // A token sync is requested only after this run has cleared every pending logout.
        if (!pending) BriberenPushCoordinator.scheduleTokenSync()
        return if (pending) Result.retry() else Result.success()
    }

    companion object {
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<BriberenLogoutSyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE queues this request after unfinished work of the same name. If
            // that work failed or was cancelled, the new request replaces it instead.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "briberen-logout",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
            )
        }
    }
}
