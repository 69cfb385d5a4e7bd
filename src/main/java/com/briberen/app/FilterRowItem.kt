/*
 * Lays out the service and category filters side by side, each as a NotificationCatalogDropdown.
 * Each dropdown gets its active label, its option pairs and its change callback unchanged from the
 * parameters. The filter state lives with the caller, and this row only forwards the changes.
 */
package com.briberen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.FilterRowItem(
    activeServiceLabel: String?,
    serviceOptions: List<Pair<String, String>>,
    onServiceFilterChange: (String) -> Unit,
    activeCategoryLabel: String?,
    categoryOptions: List<Pair<String, String>>,
    onCategoryFilterChange: (String) -> Unit,
) {
    // Keeps an 8 dp gap between the two dropdowns, and top alignment keeps them level even if one
    // grows taller.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        NotificationCatalogDropdown(
            modifier = Modifier.weight(1f),
            label = "Сервис",
            activeLabel = activeServiceLabel,
            options = serviceOptions,
            onChange = onServiceFilterChange,
        )
        NotificationCatalogDropdown(
            modifier = Modifier.weight(1f),
            label = "Категория",
            activeLabel = activeCategoryLabel,
            options = categoryOptions,
            onChange = onCategoryFilterChange,
        )
    }
}
