// Stand-in for Huawei HMS Push Kit's HmsMessageService (not served here): a Service whose
// onNewToken/onMessageReceived the app overrides. Nothing calls them but the app's own code and tests.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Empty push callbacks for app subclasses to override.
 */
open class HmsMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit
}
