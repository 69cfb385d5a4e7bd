/*
 * Device states, each paired with its lowercase wire string.
 */
package com.briberen.app.data

enum class BriberenDeviceStatus(val wireValue: String) {
    Pending("pending"),
    Active("active"),
    Revoked("revoked"),
}
