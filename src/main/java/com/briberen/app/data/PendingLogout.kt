/*
 * Bundles a base URL, token and installation id under its own id.
 */
package com.briberen.app.data

data class PendingLogout(
    val id: String,
    val baseUrl: String,
    val token: String,
    val installationId: String
)
