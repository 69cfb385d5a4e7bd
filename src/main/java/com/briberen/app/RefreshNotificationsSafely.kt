/*
 * Refreshes notifications for one session through the repository and sends any thrown error to
 * handleRequestFailure.
 */
package com.briberen.app

import com.briberen.app.data.BriberenSession

internal suspend fun BriberenViewModel.refreshNotificationsSafely(session: BriberenSession) {
  try {
    repository.refreshNotifications(session)
  } catch (error: Throwable) {
    handleRequestFailure(session, error)
  }
}
