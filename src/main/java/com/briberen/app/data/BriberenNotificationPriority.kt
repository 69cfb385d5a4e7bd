/*
 * Defines two notification priority levels, each paired with its wire string.
 */
package com.briberen.app.data

enum class BriberenNotificationPriority(val wireValue: String) {
    Normal("normal"),
    Important("important")
}
