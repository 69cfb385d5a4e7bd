package com.briberen.app.data

/**
 * Matching ignores case. Any value other than sent, delivered or read, including an empty or
 * unknown one, becomes Accepted.
 */
internal fun parseNotificationStatus(value: String): BriberenNotificationStatus {
    val normalized = value.lowercase()
    return when (normalized) {
        BriberenNotificationStatus.Sent.wireValue -> BriberenNotificationStatus.Sent
        BriberenNotificationStatus.Delivered.wireValue -> BriberenNotificationStatus.Delivered
        BriberenNotificationStatus.Read.wireValue -> BriberenNotificationStatus.Read
        else -> BriberenNotificationStatus.Accepted
    }
}

/**
 * Matching ignores case. Any value other than pending or revoked, including an unknown one,
 * becomes Active.
 */
internal fun parseDeviceStatus(value: String): BriberenDeviceStatus {
    val normalized = value.lowercase()
    return when (normalized) {
        BriberenDeviceStatus.Pending.wireValue -> BriberenDeviceStatus.Pending
        BriberenDeviceStatus.Revoked.wireValue -> BriberenDeviceStatus.Revoked
        else -> BriberenDeviceStatus.Active
    }
}
