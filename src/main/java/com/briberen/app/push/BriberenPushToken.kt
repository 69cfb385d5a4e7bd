package com.briberen.app.push

/**
 * Provider is held as a plain string, not as BriberenPushProvider.
 */
data class BriberenPushToken(
  val provider: String,
  val token: String,
  val installationId: String
)
