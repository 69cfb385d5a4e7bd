/*
 * Lists the states a realtime connection can take, from Idle to Error.
 */
package com.briberen.app.data

enum class RealtimeConnectionState {
    Idle,
    Connecting,
    Ready,
    Disconnected,
    Error
}
