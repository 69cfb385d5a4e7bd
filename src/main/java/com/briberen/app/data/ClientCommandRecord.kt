/*
 * Holds one command with its active flag and its service and category; descriptions may be null.
 */
package com.briberen.app.data

data class ClientCommandRecord(
    val id: String,
    val name: String,
    val description: String?,
    val active: Boolean,
    val serviceId: String,
    val serviceName: String,
    val categoryId: String,
    val categoryName: String,
    val categoryDescription: String?
)
