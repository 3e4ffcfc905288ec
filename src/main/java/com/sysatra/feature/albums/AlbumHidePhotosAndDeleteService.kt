/*
 * Hides an album's visible local photos in the app's asset table, then deletes the album both
 * locally and through sync. perform first checks the menu policy against the cached rolling album
 * ID. It then reads the visible member IDs and resolves them to asset rows before any deletion
 * runs. Deletion comes next, and the rows are then upserted with a hidden timestamp.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.feature.shared.AlbumSyncService

import javax.inject.Inject
import javax.inject.Singleton

/** 本地隐藏相册成员照片（不删系统图库）+ 删除相册。 */
@Singleton
class AlbumHidePhotosAndDeleteService
    @Inject
    constructor(
        private val membershipStore: AlbumMembershipLocalStore,
        private val localAlbumDeletion: AlbumLocalAlbumDeletion,
        private val albumSyncService: AlbumSyncService,
        private val database: SysaTraDatabase,
        private val rollingAlbumIdStore: RollingAlbumIdStore,
    ) {
        suspend fun perform(
            album: AlbumDto,
            familyId: String,
        ) {
            // Throws notAllowed before anything is read or deleted.
            if (!AlbumDetailMenuPolicy.canHidePhotosAndDeleteAlbum(
                    album = album,
                    storedRollingAlbumId = rollingAlbumIdStore.cachedRollingAlbumId(),
                )
            ) {
                throw AlbumHidePhotosAndDeleteException.notAllowed()
            }
            val visibleIds = membershipStore.visibleLocalIds(album.id)
            // Non-numeric IDs are dropped; for example, ["12", "abc"] becomes [12].
            val mediaStoreIds = visibleIds.mapNotNull { it.toLongOrNull() }
            val assets =
                if (mediaStoreIds.isEmpty()) {
                    emptyList()
                } else {
                    database.localAssetDao().getByMediaIdsSafe(mediaStoreIds)
                }
            localAlbumDeletion.apply(albumId = album.id, familyId = familyId)
            albumSyncService.completeAlbumDeletion(albumId = album.id, familyId = familyId)
            // With no matching assets, the album is still deleted and nothing is hidden.
            if (assets.isEmpty()) return
            val now = System.currentTimeMillis()
            // Rows are written back unchanged except for the hidden timestamp.
            database.localAssetDao().upsertAll(
                assets.map { asset -> asset.copy(userHiddenAtMillis = now) },
            )
        }
    }
