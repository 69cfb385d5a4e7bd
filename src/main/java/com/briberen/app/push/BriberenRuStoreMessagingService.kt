/*
 * Forwards RuStore push events to BriberenPushCoordinator: fresh tokens go tagged with the RuStore
 * provider, and each received message's data map is passed on.
 */
package com.briberen.app.push

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

internal class BriberenRuStoreMessagingService : RuStoreMessagingService() {
    override fun onNewToken(token: String) {
        BriberenPushCoordinator.onToken(BriberenPushProvider.RUSTORE, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        BriberenPushCoordinator.handleMessage(message.data)
    }
}
