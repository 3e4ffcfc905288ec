/*
 * Maps local clusters to server person ids per family. Replace-on-conflict writes mean that
 * upserting the same family and cluster pair again overwrites its server person id instead of
 * adding a row.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ClusterServerLinkDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: ClusterServerLinkEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<ClusterServerLinkEntity>)

    @Query("DELETE FROM cluster_server_links WHERE familyId = :familyId AND clusterId = :clusterId")
    suspend fun delete(familyId: String, clusterId: String)

    @Query("SELECT * FROM cluster_server_links WHERE familyId = :familyId")
    suspend fun getAllForFamily(familyId: String): List<ClusterServerLinkEntity>

    /**
     * Returns null when the cluster has no link in that family. The composite key allows at most
     * one match.
     */
    @Query("SELECT server_person_id FROM cluster_server_links WHERE familyId = :familyId AND clusterId = :clusterId LIMIT 1")
    suspend fun getServerPersonId(familyId: String, clusterId: String): String?
}
