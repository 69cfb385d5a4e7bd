package com.briberen.app.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM token/message callbacks. HMS devices use the separate HMS service instead.
 */
class BriberenFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Each token is passed with its provider: FCM here, HMS in the HMS service.
     */
    override fun onNewToken(token: String) {
        BriberenPushCoordinator.onToken(BriberenPushProvider.FCM, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Only the keys of message.data are logged, not the values.
        Log.i(TAG, "FCM data message received; keys=${message.data.keys.sorted()}")
        // Only the data map is forwarded; any notification part of the message is not passed on.
        BriberenPushCoordinator.handleMessage(message.data)
    }

    private companion object {
        const val TAG = "BriberenPush"
    }
}
