// Stand-in for the RuStore push SDK's RuStoreMessagingService (not served here): a Service whose
// onNewToken/onMessageReceived the app overrides.
package ru.rustore.sdk.pushclient.messaging.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

/**
 * Empty push callbacks; onBind always yields null.
 */
open class RuStoreMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit
}
