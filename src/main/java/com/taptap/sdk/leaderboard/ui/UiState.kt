/*
 * UI state with exactly two cases: loading, or success carrying data.
 */
package com.taptap.sdk.leaderboard.ui

sealed class UiState<out T> {
    data object Loading : UiState<Nothing>()
    data class Success<T>(val data: T) : UiState<T>()
}
