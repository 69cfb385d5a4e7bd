/*
 * Holds the outcome of one named command: success flag, message, and optional details, status
 * code, output and a truncation flag.
 */
package com.briberen.app.data

data class CommandExecutionResult(
    val commandName: String,
    val success: Boolean,
    val message: String,
    val details: String? = null,
    val statusCode: Int? = null,
    val output: String? = null,
    val truncated: Boolean = false,
)
