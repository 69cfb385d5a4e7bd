/*
 * Runs process startup for push messaging. It creates notification channels, may initialize
 * RuStore push, initializes the push coordinator, enqueues the read-sync and logout-sync workers,
 * and then asks Firebase and HMS for push tokens. Each token that arrives is handed to the
 * coordinator, tagged with its provider. Both token requests start only after the coordinator has
 * been initialized. Both finish asynchronously, so neither is guaranteed to arrive before the
 * other.
 */
package com.briberen.app

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import com.briberen.app.push.BriberenLogoutSyncWorker
import com.briberen.app.push.BriberenNotificationReadSyncWorker
import com.briberen.app.push.BriberenPushCoordinator
import com.briberen.app.push.BriberenPushProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.rustore.sdk.pushclient.RuStorePushClient

class BriberenApplication : Application(), Configuration.Provider {

    /** WorkManager starts on demand from this configuration (the workers are enqueued in onCreate). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * A supervisor job keeps one failed coroutine from cancelling the whole scope. The IO
     * dispatcher keeps the HMS token call off the main thread.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        BriberenNotifier(this).ensureChannels()
        // RuStore push is only set up when a project id is configured.
        if (RUSTORE_PROJECT_ID.isNotBlank()) {
            // Any exception from RuStore initialization is swallowed so that startup continues.
            runCatching {
                RuStorePushClient.init(this, RUSTORE_PROJECT_ID)
            }
        }
        BriberenPushCoordinator.initialize(this)
        BriberenNotificationReadSyncWorker.enqueue(this)
        BriberenLogoutSyncWorker.enqueue(this)
        requestFirebaseToken()
        requestHmsToken()
    }

    private fun requestFirebaseToken() {
        // initializeApp returns null when no Firebase options are found in the app's resources,
        // and then no token is requested.
        if (FirebaseApp.initializeApp(this) == null) {
            Log.w(TAG, "Firebase configuration is unavailable.")
            return
        }
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                BriberenPushCoordinator.onToken(BriberenPushProvider.FCM, token)
                Log.i(TAG, "FCM token acquired.")
            }
            .addOnFailureListener {
                Log.w(TAG, "FCM token acquisition failed.")
            }
    }

    private fun requestHmsToken() {
        applicationScope.launch {
            // An exception, a missing config value or a blank app id all end as a null token. A
            // null or blank token is never passed to the coordinator.
            val token = runCatching {
                val config = AGConnectServicesConfig.fromContext(this@BriberenApplication)
                val appId = config.getString("client/app_id").orEmpty()
                if (appId.isBlank()) {
                    null
                } else {
                    HmsInstanceId.getInstance(this@BriberenApplication)
                        .getToken(appId, "HCM")
                }
            }.getOrNull()
            if (!token.isNullOrBlank()) {
                BriberenPushCoordinator.onToken(BriberenPushProvider.HMS, token)
            }
        }
    }

    private companion object {
        const val TAG = "BriberenPush"
        const val RUSTORE_PROJECT_ID = ""
    }
}
