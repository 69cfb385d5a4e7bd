package com.briberen.app.data

/**
 * A category with key, name, kind and an enabled flag; description, service id and service name
 * are optional.
 */
data class NotificationCategoryRecord(
    val id: String,
    val key: String,
    val name: String,
    val description: String?,
    val kind: String,
    val serviceId: String?,
    val serviceName: String?,
    val enabled: Boolean,
)
