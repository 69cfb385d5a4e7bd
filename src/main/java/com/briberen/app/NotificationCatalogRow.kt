/*
 * Lays out one lazy-list item with two dropdowns side by side: one filters notifications by
 * service, the other by category. Each dropdown gets its current label, its option pairs and a
 * change callback from the caller. The row keeps no state, so a new choice only shows once the
 * caller rebuilds it with new labels.
 */
package com.briberen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NotificationCatalogRow(
    private val activeServiceLabel: String?,
    private val availableServices: List<Pair<String, String>>,
    private val onServiceFilterChange: (String) -> Unit,
    private val activeCategoryLabel: String?,
    private val filterCategories: List<Pair<String, String>>,
    private val onCategoryFilterChange: (String) -> Unit
) {
    /**
     * This is an extension on LazyItemScope, so it can only be called inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Both dropdowns use weight(1f), so they split the width left after the 8 dp gap evenly.
        // Top alignment keeps their tops level if one grows taller.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            NotificationCatalogDropdown(
                label = "Сервис",
                activeLabel = activeServiceLabel,
                options = availableServices,
                onChange = onServiceFilterChange,
                modifier = Modifier.weight(1f)
            )
            NotificationCatalogDropdown(
                label = "Категория",
                activeLabel = activeCategoryLabel,
                options = filterCategories,
                onChange = onCategoryFilterChange,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
