/*
 * Refreshes all given sessions concurrently and returns only after each per-session refresh has
 * completed.
 */
package com.briberen.app

import com.briberen.app.data.BriberenSession
import kotlinx.coroutines.coroutineScope

internal suspend fun BriberenViewModel.refreshSessions(sessions: List<BriberenSession>) {
  // coroutineScope supplies a child scope tied to the caller, so cancelling the caller cancels
  // every launched refresh.
  coroutineScope { launchSessionRefreshes(this@refreshSessions, sessions) }
}
