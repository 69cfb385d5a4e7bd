/*
 * Holds one company service group and its notification categories for display.
 */
package com.briberen.app

import com.briberen.app.data.NotificationCategoryRecord

internal data class CompanyServiceGroupUi(
    val id: String,
    val name: String,
    val description: String?,
    val categories: List<NotificationCategoryRecord>,
)
