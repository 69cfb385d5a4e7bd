/*
 * Pairs a code with its expiry time, both kept as plain strings.
 */
package com.briberen.app.data

data class LinkCodeRecord(
    val code: String,
    val expiresAt: String,
)
