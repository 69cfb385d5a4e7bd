/*
 * Carries a login's user, project, token and wsUrl values. expiresAt may be omitted and then
 * defaults to null.
 */
package com.briberen.app.data

data class UserLoginPayload(
    val userId: String,
    val userName: String,
    val login: String,
    val projectId: String,
    val projectName: String,
    val projectSlug: String,
    val projectRole: String,
    val userToken: String,
    val wsUrl: String,
    val expiresAt: String? = null
)
