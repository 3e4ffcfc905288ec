package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * tier defaults to "uncertain"; bind sets it to "confident", and unbind leaves it as it is.
 */
@Entity(tableName = "person_cluster")
data class PersonClusterEntity(
    @PrimaryKey val clusterId: String,
    val displayName: String? = null,
    val faceCount: Int = 0,
    val isHidden: Boolean = false,
    val centroidEmbedding: ByteArray? = null,
    val tier: String = "uncertain",
    /** 用户命名时为 `true`；解绑时清除。 */
    val userConfirmed: Boolean = false,
)
