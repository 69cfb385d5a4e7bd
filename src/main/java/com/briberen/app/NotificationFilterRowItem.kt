/*
 * Places CompactFilterRow in a lazy list, passing through the current NotificationViewFilter and
 * the change callback. It holds no state of its own.
 */
package com.briberen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NotificationFilterRowItem(
    private val activeFilter: NotificationViewFilter,
    private val onFilterChange: (NotificationViewFilter) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CompactFilterRow(
            active = activeFilter,
            onChange = onFilterChange
        )
    }
}
