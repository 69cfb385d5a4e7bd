/*
 * Refreshes one session's connection data and routes any thrown error to handleRequestFailure
 * rather than propagating it.
 */
package com.briberen.app

import com.briberen.app.data.BriberenSession

internal suspend fun BriberenViewModel.refreshSessionSafely(session: BriberenSession) {
  try {
    refreshConnectionData(session)
  } catch (error: Throwable) {
    handleRequestFailure(session, error)
  }
}
