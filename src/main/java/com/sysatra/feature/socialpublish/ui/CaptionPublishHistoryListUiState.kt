/*
 * Holds list screen state, and isLoading starts true until sessions are supplied.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.core.database.CaptionPublishSessionEntity

data class CaptionPublishHistoryListUiState(
    val sessions: List<CaptionPublishSessionEntity> = emptyList(),
    val isLoading: Boolean = true,
)
