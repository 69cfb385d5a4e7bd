package com.briberen.app

/**
 * Fixed server configuration.
 */
object BriberenServerConfig {
    /**
     * Used to match sessions when a push carries no connection id.
     */
    const val baseUrl = "https://api.mailhub.example"
    const val allowManualServerAddress = false
}
