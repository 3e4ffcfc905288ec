package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import com.sysatra.core.datastore.AlbumPendingCreateScope
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.MePersonStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.feature.shared.AlbumSyncService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AlbumsViewModel(
        private val authTokenStore: AuthTokenStore,
        private val albumsRepository: AlbumsRepository,
        private val albumDownloader: AlbumDownloader?,
        private val albumSyncService: AlbumSyncService,
        private val pendingCreateStore: AlbumPendingCreateStore,
        private val mePersonStore: MePersonStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AlbumsUiState())
    private suspend fun createPersonShareAlbumOffline(title: String): AlbumDto {
        val scope = requirePendingCreateScope()
        val entry =
                albumSyncService.enqueueOfflineCreate(
                        scope = scope,
                        title = title.trim(),
                        visibility = PERSON_SHARE_VISIBILITY,
                        kind = PERSON_SHARE_KIND,
                )
        // The DTO is built from the queued entry, so the caller gets an album before any sync has
        // run.
        return pendingCreateStore.asAlbumDto(entry)
    }

    // "Me" counts as configured only when the current family has a non-blank me-person id.
    suspend fun refreshMeConfigured() {
        val configured =
                authTokenStore.getFamily()?.id?.takeUnless { it.isBlank() }?.let { familyId ->
                    !mePersonStore.mePersonId(familyId).isNullOrBlank()
                } ?: false
        _uiState.update { it.copy(meConfigured = configured) }
    }

    private suspend fun createEventAlbumOffline(title: String): AlbumDto {
        val scope = requirePendingCreateScope()
        val entry =
                albumSyncService.enqueueOfflineCreate(
                        scope = scope,
                        title = title.trim(),
                        visibility = EVENT_VISIBILITY,
                        kind = EVENT_KIND,
                )
        return pendingCreateStore.asAlbumDto(entry)
    }

    suspend fun enrichCreatedAlbum(album: AlbumDto): AlbumDto {
        // Falls back to the album's own familyId when no family is signed in, so a known value is
        // never overwritten with null.
        val familyId = authTokenStore.getFamily()?.id ?: album.familyId
        return album.copy(familyId = familyId)
    }

    /**
     * Every offline create resolves its scope first. When resolve returns null this throws
     * IllegalStateException, so nothing is enqueued without a scope.
     */
    private suspend fun requirePendingCreateScope(): String {
        return AlbumPendingCreateScope.resolve(
                familyId = authTokenStore.getFamily()?.id,
                userId = authTokenStore.getUserId(),
        )
                ?: throw IllegalStateException("signed-in user required for album create")
    }

    /**
     * Visibility is passed through unchecked, and no kind is given, unlike the person-share and
     * event creates.
     */
    suspend fun createManualAlbumOffline(
            title: String,
            visibility: String,
    ): AlbumDto {
        val scope = requirePendingCreateScope()
        // Titles are trimmed before queueing, so surrounding whitespace never reaches the pending
        // entry.
        val entry =
                albumSyncService.enqueueOfflineCreate(
                        scope = scope,
                        title = title.trim(),
                        visibility = visibility,
                )
        return pendingCreateStore.asAlbumDto(entry)
    }

    companion object {
        /**
         * Person-share and event albums use the same visibility and differ only in kind.
         */
        private const val PERSON_SHARE_VISIBILITY = "friends"
        private const val PERSON_SHARE_KIND = "user"
        private const val EVENT_VISIBILITY = "friends"
        private const val EVENT_KIND = "event"
    }
}
