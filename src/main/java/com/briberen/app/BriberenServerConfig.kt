package com.briberen.app

/**
 * Fixed server configuration.
 */
object BriberenServerConfig {
    /**
     * Used to match sessions when a push carries no connection id. The system property
     * `briberen.baseUrl` points it at another server (the replacement in stubs/ on this machine).
     */
    val baseUrl: String = System.getProperty("briberen.baseUrl") ?: "https://api.mailhub.example"
    const val allowManualServerAddress = false
}
