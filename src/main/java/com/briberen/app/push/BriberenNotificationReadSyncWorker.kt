/*
 * Sends queued notification read receipts in the background. enqueue schedules one job under a
 * unique name, with a network constraint and exponential backoff. doWork runs the repository's
 * syncPendingNotificationReads and logs any expired sessions it removed. It keeps retrying while
 * any receipt is still pending.
 */
package com.briberen.app.push

import android.content.Context
import android.util.Log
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

class BriberenNotificationReadSyncWorker(
    appContext: Context,
    parameters: WorkerParameters
) : CoroutineWorker(appContext, parameters) {
    override suspend fun doWork(): Result {
        // Only the pending count decides the outcome. removedSessions is just logged.
        val result = BriberenRepository(applicationContext).syncPendingNotificationReads()
        if (result.removedSessions > 0) {
            Log.i(TAG, "Removed ${result.removedSessions} expired company session(s) while syncing reads.")
        }
        // For example, pending = 2 logs a warning and returns retry, so the job runs again after
        // the backoff delay. pending = 0 ends the job with success.
        return if (result.pending > 0) {
            Log.w(TAG, "${result.pending} read receipt(s) remain queued.")
            Result.retry()
        } else {
            Result.success()
        }
    }

    companion object {
        private const val TAG = "BriberenReadSync"
        private const val UNIQUE_WORK_NAME = "briberen-notification-read-sync"

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<BriberenNotificationReadSyncWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()

            // APPEND_OR_REPLACE chains this request after unfinished work of the same name rather
            // than dropping it.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
            )
        }
    }
}
