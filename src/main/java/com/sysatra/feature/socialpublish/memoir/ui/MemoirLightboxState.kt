/*
 * Pairs a list of uris with the index to show first.
 */
package com.sysatra.feature.socialpublish.memoir.ui

data class MemoirLightboxState(
    val uris: List<String>,
    val initialIndex: Int,
)
