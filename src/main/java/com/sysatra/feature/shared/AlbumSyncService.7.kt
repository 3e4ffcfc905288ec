package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumCloudSyncScope
import com.sysatra.core.datastore.AlbumLifecycleEvent
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AlbumPendingDeleteStore
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncService @Inject constructor(
    private val repository: SysaTraRepository,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val pendingDeleteStore: AlbumPendingDeleteStore,
    private val eventBus: AlbumLifecycleEventBus,
    private val cloudSyncScope: AlbumCloudSyncScope,
) {
    // region Pending creates

    suspend fun enqueueOfflineCreate(
        familyId: String,
        title: String,
        visibility: String,
        albumType: String,
        localOnly: Boolean? = null,
    ): AlbumPendingCreateStore.Entry {
        // Without an explicit choice, keep the draft local when the server should not get an album shell.
        val storageScope = localOnly ?: !cloudSyncScope.shouldCreateAlbumShellOnServer(visibility)
        return pendingCreateStore.createOfflineDraft(
            familyId = familyId,
            title = title,
            visibility = visibility,
            albumType = albumType,
            localOnly = storageScope,
        )
    }

    suspend fun convertLocalOnlyCreatesAndFlush(familyId: String) {
        // Local-only drafts are converted first so the flush that follows includes them.
        pendingCreateStore.convertLocalOnlyToFlushable(familyId)
        flushPendingCreates(familyId)
    }

    // endregion

    // region Offline deletes

    suspend fun enqueueOfflineDelete(albumId: String, familyId: String) {
        pendingDeleteStore.insert(albumId, familyId)
        eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
    }

    @Throws(ApiException::class)
    suspend fun completeAlbumDeletion(albumId: String, familyId: String) {
        // A pending create never reached the server, so dropping the local draft is the whole
        // deletion and no server call is made.
        if (pendingCreateStore.isPendingCreate(albumId, familyId)) {
            pendingCreateStore.remove(albumId, familyId)
            eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
            return
        }
        // When flushing is not possible, the delete is queued instead of attempted.
        if (!canFlush()) {
            enqueueOfflineDelete(albumId, familyId)
            return
        }
        try {
            repository.deleteAlbum(albumId)
            // Clears any earlier queued delete for this album once the server call succeeds.
            pendingDeleteStore.remove(albumId, familyId)
            eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
        } catch (e: ApiException) {
            when {
                // Unauthorized errors go to the caller without queuing a retry.
                e.isUnauthorized() -> throw e
                // A missing album counts as already deleted, so any queued delete for it is
                // cleared rather than retried.
                e.isAlbumNotFound() -> {
                    pendingDeleteStore.remove(albumId, familyId)
                    eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
                }
                else -> enqueueOfflineDelete(albumId, familyId)
            }
        }
    }

    suspend fun enqueueLocalAdd(
        albumId: String,
        localAssetIds: List<String>,
        rememberUnindexedForContinuation: Boolean = false,
    ): Int = enqueueLocalAddWithResult(albumId, localAssetIds, rememberUnindexedForContinuation = rememberUnindexedForContinuation).added

}
