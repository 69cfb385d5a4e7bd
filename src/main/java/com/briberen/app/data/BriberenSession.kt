/*
 * Describes one saved connection: server URLs, project, user credentials and optional device
 * details.
 */
package com.briberen.app.data

/**
 * When not given, connectionId is built from baseUrl, projectId and userId, e.g. "base|p1|u7", so
 * one user's projects stay apart.
 */
data class BriberenSession(
    val baseUrl: String,
    val wsUrl: String,
    val projectId: String,
    val apiKey: String = "",
    val userToken: String,
    val userId: String,
    val expiresAt: String? = null,
    val connectionId: String = "$baseUrl|$projectId|$userId",
    val projectName: String? = null,
    val projectSlug: String? = null,
    val projectRole: String? = null,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val deviceToken: String? = null,
    val deviceStatus: BriberenDeviceStatus? = null,
    val deviceCreatedAt: String? = null
)
