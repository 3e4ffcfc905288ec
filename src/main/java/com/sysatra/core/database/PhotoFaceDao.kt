package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * photo_faces links a media item to a person cluster, one row per (mediaId, clusterId). Methods
 * taking an id list put every id in one IN list; the *Safe helpers in LocalAssetProjections split
 * long lists into chunks.
 */
@Dao
interface PhotoFaceDao {
    /**
     * A row with the same mediaId and clusterId is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(faces: List<PhotoFaceEntity>)

    @Query("SELECT COUNT(*) FROM photo_faces")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM photo_faces WHERE clusterId = :clusterId")
    suspend fun countByClusterId(clusterId: String): Int

    @Query("SELECT * FROM photo_faces WHERE mediaId = :mediaId")
    suspend fun getByMediaId(mediaId: Long): List<PhotoFaceEntity>

    @Query("SELECT * FROM photo_faces WHERE clusterId = :clusterId")
    suspend fun getByClusterId(clusterId: String): List<PhotoFaceEntity>

    /** One page of a cluster's faces in mediaId order. */
    @Query("SELECT * FROM photo_faces WHERE clusterId = :clusterId ORDER BY mediaId LIMIT :limit OFFSET :offset")
    suspend fun getByClusterIdPage(clusterId: String, limit: Int, offset: Int): List<PhotoFaceEntity>

    /** One page of the faces of several clusters, ordered by clusterId then mediaId. */
    @Query(
        """
        SELECT * FROM photo_faces WHERE clusterId IN (:clusterIds)
        ORDER BY clusterId, mediaId LIMIT :limit OFFSET :offset
        """
    )
    suspend fun getByClusterIdsPage(clusterIds: List<String>, limit: Int, offset: Int): List<PhotoFaceEntity>

    /** Each media id once, however many of the clusters it is linked to. */
    @Query("SELECT DISTINCT mediaId FROM photo_faces WHERE clusterId IN (:clusterIds)")
    suspend fun getMediaIdsByClusterIds(clusterIds: List<String>): List<Long>

    @Query("SELECT clusterId, mediaId FROM photo_faces")
    suspend fun allClusterMediaLinks(): List<ClusterMediaLink>

    @Query("SELECT clusterId, mediaId FROM photo_faces WHERE mediaId IN (:mediaIds)")
    suspend fun clusterMediaLinksForMediaIds(mediaIds: List<Long>): List<ClusterMediaLink>

    @Query("SELECT clusterId, COUNT(*) AS linkCount FROM photo_faces GROUP BY clusterId")
    suspend fun countLinksByCluster(): List<PhotoFaceClusterCount>

    /** Same rows as [countLinksByCluster], emitted again whenever photo_faces changes. */
    @Query("SELECT clusterId, COUNT(*) AS linkCount FROM photo_faces GROUP BY clusterId")
    fun observeLinkCountsByCluster(): Flow<List<PhotoFaceClusterCount>>

    /**
     * The highest-quality face of each cluster. SQLite takes the bare columns from the row that
     * holds MAX(quality_score).
     */
    @Query(
        """
        SELECT clusterId, mediaId, bbox_left AS bboxLeft, bbox_top AS bboxTop,
            bbox_right AS bboxRight, bbox_bottom AS bboxBottom, MAX(quality_score) AS qualityScore
        FROM photo_faces
        GROUP BY clusterId
        """
    )
    suspend fun coverFaceByCluster(): List<ClusterCoverFace>

    /**
     * Faces of the cluster whose embedding is [embeddingBytes] long, the size of the embeddings
     * written before S-Face references.
     */
    @Query("SELECT * FROM photo_faces WHERE clusterId = :clusterId AND length(embedding) = :embeddingBytes")
    suspend fun legacyFaces(clusterId: String, embeddingBytes: Int): List<PhotoFaceEntity>

    /**
     * Clusters holding at least [minFaces] faces whose embedding is [embeddingBytes] long, with
     * that count as linkCount.
     */
    @Query(
        """
        SELECT clusterId, COUNT(*) AS linkCount FROM photo_faces
        WHERE length(embedding) = :embeddingBytes
        GROUP BY clusterId
        HAVING COUNT(*) >= :minFaces
        """
    )
    suspend fun legacyClusterCounts(embeddingBytes: Int, minFaces: Int): List<PhotoFaceClusterCount>

    /**
     * Moves the source cluster's links to the target. A photo already linked to the target keeps
     * its target row, and its source row is left for the caller to delete. Returns the number of
     * rows moved.
     */
    @Query(
        """
        UPDATE OR IGNORE photo_faces SET clusterId = :targetClusterId
        WHERE clusterId = :sourceClusterId
        """
    )
    suspend fun reassignClusterLinks(sourceClusterId: String, targetClusterId: String): Int

    @Query("DELETE FROM photo_faces WHERE clusterId = :clusterId")
    suspend fun deleteByClusterId(clusterId: String)

    @Query("DELETE FROM photo_faces WHERE clusterId = :clusterId AND mediaId IN (:mediaIds)")
    suspend fun deleteByClusterIdAndMediaIds(clusterId: String, mediaIds: List<Long>)

    @Query("DELETE FROM photo_faces WHERE mediaId IN (:mediaIds)")
    suspend fun deleteByMediaIds(mediaIds: List<Long>)
}
