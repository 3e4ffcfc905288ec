/*
 * Pairs a media id with its place name as one query result row.
 */
package com.sysatra.core.database

data class AssetPlaceNameRow(
    val mediaId: Long,
    val placeName: String,
)
