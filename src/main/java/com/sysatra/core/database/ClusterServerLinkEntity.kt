/*
 * Holds one row per family and local cluster, keyed on both, with the single server person id that
 * cluster links to.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * 本地聚类 clusterId ↔ 服务端 Person.id 映射。
 */
@Entity(
    tableName = "cluster_server_links",
    primaryKeys = ["familyId", "clusterId"],
)
data class ClusterServerLinkEntity(
    val familyId: String,

    val clusterId: String,

    @ColumnInfo(name = "server_person_id")
    val serverPersonId: String,
)
