/*
 * Starts one child coroutine per session in the receiver scope and suspends until every refresh
 * finishes.
 */
package com.briberen.app

import com.briberen.app.data.BriberenSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchSessionRefreshes(
  model: BriberenViewModel,
  sessions: List<BriberenSession>,
) {
  // An empty list joins immediately; each child catches its own errors, so siblings keep running.
  sessions.map { session -> launch { model.refreshSessionSafely(session) } }.joinAll()
}
