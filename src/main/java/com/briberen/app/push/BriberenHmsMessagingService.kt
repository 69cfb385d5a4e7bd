/*
 * Forwards HMS token refreshes, tagged with the HMS provider, and message data maps to
 * BriberenPushCoordinator.
 */
package com.briberen.app.push

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class BriberenHmsMessagingService : HmsMessageService() {
    override fun onNewToken(token: String) {
        BriberenPushCoordinator.onToken(BriberenPushProvider.HMS, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        BriberenPushCoordinator.handleMessage(message.dataOfMap)
    }
}
