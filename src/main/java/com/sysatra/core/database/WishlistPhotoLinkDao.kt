/*
 * Bind and reject keep a (poiKey, photo) pair from being both linked and rejected. Each clears the
 * opposite table for those mediaIds, then writes its own rows, inside one transaction. allLinks
 * and allRejects return whole tables.
 */
package com.sysatra.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface WishlistPhotoLinkDao {

    // 绑定前先清除这些照片对该心愿的拒绝记录
    @Transaction
    suspend fun bind(poiKey: String, displayName: String, mediaIds: List<Long>, now: Long) {
        // An empty list returns before any query runs, so no IN () clause is built.
        if (mediaIds.isEmpty()) return
        deleteRejects(poiKey, mediaIds)
        upsertLinks(
            mediaIds.map { mediaId ->
                WishlistPhotoLinkEntity(
                    mediaId = mediaId,
                    poiKey = poiKey,
                    poiDisplayName = displayName,
                    createdAtMillis = now,
                )
            },
        )
    }

    // 拒绝前先解除这些照片与该心愿的绑定
    @Transaction
    suspend fun reject(poiKey: String, mediaIds: List<Long>, now: Long) {
        if (mediaIds.isEmpty()) return
        // Only this poiKey's links are removed; a photo linked to a different poiKey keeps that
        // link.
        deleteLinks(poiKey, mediaIds)
        // IGNORE leaves an existing reject row, with its earlier createdAtMillis, untouched.
        insertRejects(
            mediaIds.map { mediaId ->
                WishlistPhotoRejectEntity(
                    poiKey = poiKey,
                    mediaId = mediaId,
                    createdAtMillis = now,
                )
            },
        )
    }

    @Query("SELECT * FROM wishlist_photo_links")
    suspend fun allLinks(): List<WishlistPhotoLinkEntity>

    @Query("SELECT * FROM wishlist_photo_rejects")
    suspend fun allRejects(): List<WishlistPhotoRejectEntity>

    /**
     * media_id alone is the key, so REPLACE moves a photo's single link to the new poiKey,
     * dropping its old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLinks(rows: List<WishlistPhotoLinkEntity>)

    @Query("DELETE FROM wishlist_photo_links WHERE poi_key = :poiKey AND media_id IN (:mediaIds)")
    suspend fun deleteLinks(poiKey: String, mediaIds: List<Long>)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRejects(rows: List<WishlistPhotoRejectEntity>)

    @Query("DELETE FROM wishlist_photo_rejects WHERE poi_key = :poiKey AND media_id IN (:mediaIds)")
    suspend fun deleteRejects(poiKey: String, mediaIds: List<Long>)
}
