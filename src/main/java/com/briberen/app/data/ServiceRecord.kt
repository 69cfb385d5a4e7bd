/*
 * Holds one service's id, slug, name and an optional description.
 */
package com.briberen.app.data

data class ServiceRecord(
    val id: String,
    val slug: String,
    val name: String,
    val description: String?
)
