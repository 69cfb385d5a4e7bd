/*
 * Reconnects realtime for one session, refreshes its notifications, then refreshes its company
 * catalog, passing only catalog failures to handleRequestFailure; does nothing while the UI is
 * inactive.
 */
package com.briberen.app

import com.briberen.app.data.BriberenSession

internal class ConnectAllRefresh(
    private val model: BriberenViewModel,
    private val session: BriberenSession,
    private val forceReconnect: Boolean,
) {

    suspend fun run() {
        if (!model.isUiActive) return
        model.connectRealtime(session, forceReconnect = forceReconnect)
        model.refreshNotificationsAfterRealtimeReconnect(session)
        try {
            model.refreshCompanyCatalog(session)
        } catch (e: Throwable) {
            model.handleRequestFailure(session, e)
        }
    }
}
