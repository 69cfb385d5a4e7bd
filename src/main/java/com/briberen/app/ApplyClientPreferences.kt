/*
 * Stores the given client preferences in the view model's UI state and leaves every other field
 * unchanged.
 */
package com.briberen.app

import com.briberen.app.data.BriberenClientPreferences
import kotlinx.coroutines.flow.update

internal suspend fun BriberenViewModel.applyClientPreferences(preferences: BriberenClientPreferences) {
    _uiState.update { it.copy(preferences = preferences) }
}
