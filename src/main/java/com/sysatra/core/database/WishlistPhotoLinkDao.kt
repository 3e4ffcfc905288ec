package com.sysatra.core.database

interface WishlistPhotoLinkDao {

    // 绑定前先清除这些照片对该心愿的拒绝记录
    suspend fun bind(poiKey: String, displayName: String, mediaIds: List<Long>, nowMillis: Long) {
        // An empty list returns before either table is touched.
        if (mediaIds.isEmpty()) return
        // Clearing rejects first means a bound photo is not also left rejected for this poiKey.
        deleteRejects(poiKey, mediaIds)
        upsertLinks(
            mediaIds.map { mediaId ->
                WishlistPhotoLinkEntity(
                    mediaId = mediaId,
                    poiKey = poiKey,
                    poiDisplayName = displayName,
                    createdAtMillis = nowMillis,
                )
            },
        )
    }

    // 拒绝前先解除这些照片与该心愿的绑定
    suspend fun reject(poiKey: String, mediaIds: List<Long>, nowMillis: Long) {
        if (mediaIds.isEmpty()) return
        // Mirrors bind: the link is removed first, so the pair ends up only rejected.
        deleteLinks(poiKey, mediaIds)
        insertRejects(
            mediaIds.map { mediaId ->
                WishlistPhotoRejectEntity(
                    poiKey = poiKey,
                    mediaId = mediaId,
                    createdAtMillis = nowMillis,
                )
            },
        )
    }

    suspend fun allLinks(): List<WishlistPhotoLinkEntity>

    suspend fun allRejects(): List<WishlistPhotoRejectEntity>

    suspend fun upsertLinks(entities: List<WishlistPhotoLinkEntity>)

    suspend fun deleteLinks(poiKey: String, mediaIds: List<Long>)

    suspend fun insertRejects(entities: List<WishlistPhotoRejectEntity>)

    suspend fun deleteRejects(poiKey: String, mediaIds: List<Long>)
}
