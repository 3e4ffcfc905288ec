/*
 * Holds one context-menu entry: its label and its click action.
 */
package com.sysatra.feature.common

data class PhotoGridContextMenuItem(
    val label: String,
    val onClick: () -> Unit,
)
