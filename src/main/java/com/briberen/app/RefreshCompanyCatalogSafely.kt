/*
 * Refreshes the company catalog for one session and passes any thrown error to
 * handleRequestFailure instead of rethrowing.
 */
package com.briberen.app

import com.briberen.app.data.BriberenSession

internal suspend fun BriberenViewModel.refreshCompanyCatalogSafely(session: BriberenSession) {
  try {
    refreshCompanyCatalog(session)
  } catch (error: Throwable) {
    handleRequestFailure(session, error)
  }
}
