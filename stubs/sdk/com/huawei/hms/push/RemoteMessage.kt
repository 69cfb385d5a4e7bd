// Stand-in for Huawei HMS Push Kit's RemoteMessage (not served here): only the data payload map.
package com.huawei.hms.push

/**
 * Unlike HMS, carries no message ID or sender.
 */
class RemoteMessage(val dataOfMap: Map<String, String>)
