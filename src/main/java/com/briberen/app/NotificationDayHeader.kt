/*
 * Shows a day label as its own lazy-list item, as given with no formatting. It uses the muted text
 * color and the labelLarge style, with no horizontal padding, 4 dp above and 2 dp below.
 */
package com.briberen.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briberen.app.ui.theme.AppTextMuted

internal class NotificationDayHeader(
    private val day: String
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = day,
            modifier = Modifier.padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 2.dp),
            color = AppTextMuted,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
