// Stand-in for the RuStore push SDK's RemoteMessage (not served here): only the data payload map.
package ru.rustore.sdk.pushclient.messaging.model

/**
 * Unlike RuStore's, carries no notification or message ID.
 */
class RemoteMessage(val data: Map<String, String>)
