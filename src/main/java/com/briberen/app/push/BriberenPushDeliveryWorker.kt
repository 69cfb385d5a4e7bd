/*
 * Delivers push messages in the background. enqueue encrypts the message map as JSON into a single
 * input field and schedules a unique one-time request. doWork decrypts it back into a map and
 * passes it to BriberenPushCoordinator.deliverMessage.
 */
package com.briberen.app.push

import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.briberen.app.data.BriberenSecretCipher
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class BriberenPushDeliveryWorker(
  context: Context,
  parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

  override suspend fun doWork(): Result {
    return try {
      val encrypted = inputData.getString("payload")
      val data = if (encrypted != null) {
        val json = JSONObject(BriberenSecretCipher.decrypt(encrypted))
        json.keys().asSequence().associateWith { json.getString(it) }
      } else {
        // With no "payload" key, every input value is turned into a string and used as the map.
        inputData.keyValueMap.mapValues { it.value.toString() }
      }
      BriberenPushCoordinator.deliverMessage(applicationContext, data)
      Result.success()
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      // runAttemptCount starts at 0, so attempts 0 to 2 retry and the fourth run fails.
      if (runAttemptCount < 3) Result.retry() else Result.failure()
    }
  }

  companion object {
    // Blocks until WorkManager has accepted the request, for up to 8 seconds.
    fun enqueue(context: Context, payload: Map<String, String>) {
      val input = Data.Builder()
        .putString(
          "payload",
          BriberenSecretCipher.encrypt(JSONObject(payload).toString())
        )
        .build()
      val builder = OneTimeWorkRequestBuilder<BriberenPushDeliveryWorker>().setInputData(input)
      // Expedited work is requested only on Android 12 and later. Without quota it runs as normal
      // work.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
      }
      // With KEEP, a repeat push with the same project, recipient and notification IDs is ignored
      // while earlier work is still held. A missing key shows up as "null" in the name.
      WorkManager.getInstance(context).enqueueUniqueWork(
        "push:${payload["projectId"]}:${payload["recipientId"]}:${payload["notificationId"]}",
        ExistingWorkPolicy.KEEP,
        builder.build()
      ).result.get(8, TimeUnit.SECONDS)
    }
  }
}
