/*
 * Turns OkHttp's callback-based enqueue into a suspending call. It resumes with the Response or
 * throws the IOException, and the caller must close the returned response.
 */
package com.briberen.app.data

import java.io.IOException
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(
        object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                // A failure that follows cancellation is dropped rather than rethrown.
                if (!continuation.isCancelled) {
                    continuation.resumeWithException(error)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // If the coroutine was cancelled, the response is closed instead of leaking.
                continuation.resume(response) { response.close() }
            }
        },
    )
}
