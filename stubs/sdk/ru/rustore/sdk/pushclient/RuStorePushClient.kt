// Stand-in for the RuStore push SDK's RuStorePushClient (not served here). There is no RuStore
// on this host, so init does nothing.
package ru.rustore.sdk.pushclient

import android.app.Application

/**
 * Unlike RuStore's, sets up no push client.
 */
object RuStorePushClient {
    fun init(application: Application, projectId: String) = Unit
}
