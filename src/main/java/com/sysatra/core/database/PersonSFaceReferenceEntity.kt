/*
 * The composite key allows one embedding per cluster and media pair.
 */
package com.sysatra.core.database

import androidx.room.Entity

@Entity(tableName = "person_sface_references", primaryKeys = ["clusterId", "mediaId"])
data class PersonSFaceReferenceEntity(
    val clusterId: String,
    val mediaId: Long,
    val embedding: ByteArray,
)
