/*
 * Holds a project's id, slug, name and role, all as strings.
 */
package com.briberen.app.data

data class ProjectMembership(
    val id: String,
    val slug: String,
    val name: String,
    val role: String
)
