package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * person_clusters, one row per face cluster. Lists come back largest cluster first.
 */
@Dao
interface PersonClusterDao {
    /**
     * A row with the same clusterId is replaced whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(cluster: PersonClusterEntity)

    @Query("SELECT * FROM person_clusters WHERE clusterId = :clusterId LIMIT 1")
    suspend fun getById(clusterId: String): PersonClusterEntity?

    /** Same lookup as [getById]. */
    @Query("SELECT * FROM person_clusters WHERE clusterId = :clusterId LIMIT 1")
    suspend fun getByClusterId(clusterId: String): PersonClusterEntity?

    @Query("SELECT * FROM person_clusters WHERE clusterId IN (:clusterIds)")
    suspend fun getByIds(clusterIds: List<String>): List<PersonClusterEntity>

    @Query("SELECT * FROM person_clusters ORDER BY faceCount DESC, clusterId")
    suspend fun getAll(): List<PersonClusterEntity>

    @Query("SELECT * FROM person_clusters WHERE isHidden = 0 ORDER BY faceCount DESC, clusterId")
    suspend fun getVisible(): List<PersonClusterEntity>

    @Query("SELECT * FROM person_clusters WHERE isHidden = 1 ORDER BY faceCount DESC, clusterId")
    suspend fun getHidden(): List<PersonClusterEntity>

    /** The visible clusters, emitted again whenever person_clusters changes. */
    @Query("SELECT * FROM person_clusters WHERE isHidden = 0 ORDER BY faceCount DESC, clusterId")
    fun observeVisible(): Flow<List<PersonClusterEntity>>

    /** Page [page] (zero-based) of [getAll], [size] rows per page. */
    @Query("SELECT * FROM person_clusters ORDER BY faceCount DESC, clusterId LIMIT :size OFFSET :page * :size")
    suspend fun getAllPage(page: Int, size: Int): List<PersonClusterEntity>

    /** Page [page] (zero-based) of [getVisible], [size] rows per page. */
    @Query(
        """
        SELECT * FROM person_clusters WHERE isHidden = 0
        ORDER BY faceCount DESC, clusterId LIMIT :size OFFSET :page * :size
        """
    )
    suspend fun getVisiblePage(page: Int, size: Int): List<PersonClusterEntity>

    /** Page [page] (zero-based) of [getHidden], [size] rows per page. */
    @Query(
        """
        SELECT * FROM person_clusters WHERE isHidden = 1
        ORDER BY faceCount DESC, clusterId LIMIT :size OFFSET :page * :size
        """
    )
    suspend fun getHiddenPage(page: Int, size: Int): List<PersonClusterEntity>

    @Query("SELECT COUNT(*) FROM person_clusters")
    suspend fun count(): Int

    @Query("UPDATE person_clusters SET faceCount = :faceCount WHERE clusterId = :clusterId")
    suspend fun updateFaceCount(clusterId: String, faceCount: Int)

    @Query("UPDATE person_clusters SET isHidden = 1 WHERE clusterId = :clusterId")
    suspend fun hide(clusterId: String)

    @Query("UPDATE person_clusters SET isHidden = 0 WHERE clusterId = :clusterId")
    suspend fun unhide(clusterId: String)

    @Query("DELETE FROM person_clusters WHERE clusterId = :clusterId")
    suspend fun delete(clusterId: String)
}
