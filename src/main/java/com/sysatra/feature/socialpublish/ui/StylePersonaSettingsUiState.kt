/*
 * Screen state that holds the persona rows, empty by default.
 */
package com.sysatra.feature.socialpublish.ui

data class StylePersonaSettingsUiState(
    val rows: List<StylePersonaRowUi> = emptyList(),
)
