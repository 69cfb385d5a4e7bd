/*
 * Carries a device's id, owner, name, token, status and creation time as one value.
 */
package com.briberen.app.data

data class DeviceClaimResult(
    val id: String,
    val userId: String,
    val name: String,
    val deviceToken: String,
    val status: BriberenDeviceStatus,
    val createdAt: String,
)
