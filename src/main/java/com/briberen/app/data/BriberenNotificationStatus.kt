/*
 * Delivery states of a notification, each paired with its wire string.
 */
package com.briberen.app.data

enum class BriberenNotificationStatus(val wireValue: String) {
    Accepted("accepted"),
    Sent("sent"),
    Delivered("delivered"),
    Read("read"),
}
