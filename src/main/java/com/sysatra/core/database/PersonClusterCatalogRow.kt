/*
 * Carries a person cluster's name, hidden flag and face count as one flat row.
 */
package com.sysatra.core.database

data class PersonClusterCatalogRow(
    val clusterId: String,
    val displayName: String?,
    val isHidden: Boolean,
    val faceCount: Int
)
