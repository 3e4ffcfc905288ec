/*
 * An event payload made of media ids, an optional album id and a manual-enroll flag.
 */
package com.sysatra.core.datastore

data class UnconfirmedAssetsNeedIndexing(
    val mediaIds: List<Long>,
    val albumId: String = "",
    val rememberForManualEnroll: Boolean = false,
)
