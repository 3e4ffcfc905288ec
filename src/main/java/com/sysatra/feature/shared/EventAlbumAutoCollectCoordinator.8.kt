package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AlbumListCacheStore
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AlbumPendingDeleteStore
import com.sysatra.core.datastore.AuthTokenStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class EventAlbumAutoCollectCoordinator @Inject constructor(
    private val albumListCacheStore: AlbumListCacheStore,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val pendingDeleteStore: AlbumPendingDeleteStore,
    private val memberDefaults: dagger.Lazy<EventAlbumAutoCollectMemberDefaults>,
    private val authTokenStore: AuthTokenStore,
) {
    private val _previewRequest = MutableStateFlow<EventAlbumPreviewRequest?>(null)

    /**
     * 根据相册列表缓存、待创建及待删除记录得出已知相册；停用已开启但不在其中的相册，
     * 并在当前预览的 cohort 涉及这些相册时取消预览。
     */
    private suspend fun pruneMissingAlbumsIfListReady() {
        // A missing or blank user id skips the pass, because the list cache is read per user.
        val userId = authTokenStore.getUserId() ?: return
        if (userId.isBlank()) return

        val hasListCache = albumListCacheStore.hasCache(userId)
        val remoteIds = albumListCacheStore.load(userId).map { it.id }.toSet()
        val pendingCreateIds = pendingCreateStore.allPendingCreates()
            .map { it.localAlbumId }.toSet()
        val blacklist = pendingDeleteStore.allPendingDeleteIds()
        // A null result ends the pass, so no album is disabled until the known set can be built
        // from these inputs.
        val valid = EventAlbumAutoCollectKnownAlbums.ids(
            hasListCache,
            remoteIds,
            pendingCreateIds,
            blacklist,
        ) ?: return

        // The Lazy defaults are only resolved here, after a known set exists.
        val removed = memberDefaults.get().disableMissingEnabledAlbums(valid)
        if (removed.isEmpty()) return

        val removedSet = removed.toSet()
        // With no preview request this list is empty, so the preview is cleared only when one of
        // its cohorts uses a disabled album.
        val currentCohortIds = _previewRequest.value?.cohorts?.map { it.albumId } ?: emptyList()
        val cancelPreview = currentCohortIds.any { it in removedSet }

        if (cancelPreview) {
            _previewRequest.value = null
        }

        Log.i("FNAUTO", "prune missing albums=${removed.size}")
    }

}
