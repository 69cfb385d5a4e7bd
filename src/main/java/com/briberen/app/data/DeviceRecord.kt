/*
 * Holds one device's id, owner, name, status and timestamps; lastSeenAt may be null.
 */
package com.briberen.app.data

data class DeviceRecord(
    val id: String,
    val userId: String,
    val name: String,
    val status: BriberenDeviceStatus,
    val createdAt: String,
    val updatedAt: String,
    val lastSeenAt: String?,
)
