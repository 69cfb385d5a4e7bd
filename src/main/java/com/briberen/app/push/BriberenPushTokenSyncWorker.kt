/*
 * Re-sends push tokens for each saved session in a WorkManager job that needs a network
 * connection. enqueue schedules it under one unique name. doWork calls syncPushTokens per session
 * and drops any session answered with 401. If any other failure occurred it asks for a retry, so a
 * retried run repeats all remaining sessions.
 */
package com.briberen.app.push

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.briberen.app.data.BriberenHttpException
import com.briberen.app.data.BriberenRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

internal class BriberenPushTokenSyncWorker(
    appContext: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(appContext, parameters) {
    override suspend fun doWork(): Result {
        val repository = BriberenRepository(applicationContext)
        val sessions = repository.getSavedSessions()
        // Set by any non-401 failure, while the loop still goes on, so one bad session does not
        // block the others.
        var retry = false
        sessions.forEach { session ->
            try {
                repository.syncPushTokens(session)
            } catch (error: BriberenHttpException) {
                if (error.statusCode == 401) {
                    repository.removeSession(session.connectionId, session.userToken)
                    Log.i(TAG, "Expired company session removed during push-token synchronization.")
                } else {
                    retry = true
                    Log.w(TAG, "Push-token synchronization was rejected (${error.statusCode}).")
                }
            } catch (cause: CancellationException) {
                // Coroutine cancellation has to propagate so WorkManager can stop the job; without
                // this, the generic Exception catch below would swallow it and count it as a
                // failure.
                throw cause
            } catch (error: Exception) {
                retry = true
                Log.w(TAG, "Push-token synchronization failed (${error.javaClass.simpleName}).")
            }
        }
        Log.i(TAG, "Push tokens synchronized for ${sessions.size} company connection(s).")
        return if (retry) Result.retry() else Result.success()
    }

    companion object {
        private const val TAG = "BriberenPush"
        private const val UNIQUE_WORK_NAME = "briberen-push-token-sync"

        fun enqueue(context: Context) {
            // Exponential backoff from 30 seconds, so retries come roughly 30, 60, then 120
            // seconds apart.
            val request = OneTimeWorkRequest.Builder(BriberenPushTokenSyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE queues this run after a pending one with the same name, or
            // replaces that chain if it failed or was cancelled.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }
    }
}
