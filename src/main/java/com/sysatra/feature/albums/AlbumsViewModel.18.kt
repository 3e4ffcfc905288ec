package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.datastore.AlbumCloudSyncScope
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.shared.AlbumSyncService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This part of the AlbumsViewModel class holds the dependencies it uses and the
// flow that turns an AI album recommendation into a real album, with its state
// updates and error toasts.
// refresh() and requirePendingCreateScope() are declared in other parts of this class.
class AlbumsViewModel internal constructor(
    private val repository: SysaTraRepository,
    private val coverStore: AlbumCoverStore,
    private val recommendationStore: AlbumRecommendationStore,
    private val localMetaStore: AlbumLocalMetaStore,
    private val authTokenStore: AuthTokenStore,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val albumSyncService: AlbumSyncService,
    private val database: SysaTraDatabase,
    private val albumCloudSyncScope: AlbumCloudSyncScope,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AlbumsUiState())

    fun createFromRecommendation(
        reco: AIAlbumRecommendation,
        resolvedTitle: String,
        onCreated: (AlbumDto) -> Unit,
        selectedMediaIds: List<Long>,
    ) {
        viewModelScope.launch {
            // Both flags set here are cleared in the finally block, which also runs after the
            // blank-title return and after either catch.
            _uiState.update { it.copy(isLoading = true, recommendationPreview = it.recommendationPreview?.copy(isCreating = true)) }
            try {
                val serverUserId = authTokenStore.getUserId() ?: ""
                // An empty selection falls back to every media id the recommendation matched.
                val mediaIds = selectedMediaIds.ifEmpty { reco.matchingMediaIds }
                val projectionMap = database.localAssetDao()
                    .getGridProjectionByMediaIdsSafe(mediaIds)
                    .associateBy { it.mediaId }
                // Media with no local projection or no server fingerprint are dropped, so this
                // list can be shorter than mediaIds or empty.
                val fingerprintIds = mediaIds.mapNotNull { projectionMap[it]?.serverFingerprintId }
                val title = resolvedTitle.trim()
                if (title.isEmpty()) {
                    _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_create_failed), recommendationPreview = it.recommendationPreview?.copy(isCreating = false)) }
                    return@launch
                }
                val album = if (albumCloudSyncScope.shouldCreateAlbumShellOnServer("private")) {
                    // The first media with a non-blank fingerprint, paired with its local id as a
                    // string, is used for person tags.
                    val representative = mediaIds.firstNotNullOfOrNull { mediaId ->
                        projectionMap[mediaId]?.serverFingerprintId?.takeIf { it.isNotBlank() }?.let { fingerprintId ->
                            mediaId.toString() to fingerprintId
                        }
                    }
                    // Stays null when no media has a non-blank fingerprint.
                    val peopleJson = representative?.let { (localId, fingerprintId) ->
                        albumSyncService.personTagsForNewAlbum(
                            listOf(localId),
                            listOf(fingerprintId),
                        )
                    }
                    // The first fingerprint goes with the create call and the rest are added
                    // afterwards; with none, null is sent.
                    repository.createAlbum(title, "private", "user", fingerprintIds.firstOrNull(), null, peopleJson).also {
                        if (fingerprintIds.size > 1) {
                            // Adding the remaining photos is best-effort; a failure keeps the new album.
                            runCatching { repository.addPhotosToAlbum(it.id, fingerprintIds.drop(1)) }
                        }
                    }
                } else {
                    // No server shell: queue an offline create and add the media locally.
                    val createScope = requirePendingCreateScope()
                    // The offline path adds media by local id string, so media without a server
                    // fingerprint are still included.
                    val entry = albumSyncService.enqueueOfflineCreate(createScope, title, "private")
                    pendingCreateStore.asAlbumDto(entry).also { placeholder ->
                        albumSyncService.enqueueLocalAdd(
                            placeholder.id,
                            mediaIds.map(Long::toString),
                            castInferred = true,
                        )
                    }
                }
                // The rule metadata is saved only when the description parses into a rule.
                val parsed = SmartAlbumRuleParser.parse(reco.parseDescription, emptyList())
                if (parsed != null) {
                    localMetaStore.save(
                        userId = serverUserId,
                        albumId = album.id,
                        description = reco.parseDescription,
                        rule = parsed.rule,
                        inferred = true,
                    )
                }
                // Reached only after the album exists, so a failed create keeps the
                // recommendation.
                recommendationStore.dismiss(reco.stableKey, RecommendationDismissReason.ThisTime)
                coverStore.patchAfterCreate(
                    albumId = album.id,
                    assetUris = mediaIds.mapNotNull { projectionMap[it]?.uri },
                )
                _uiState.update { it.copy() }
                refresh()
                onCreated(album)
            } catch (e: ApiException) {
                // A failure reported as ApiException shows the load-failed message rather than
                // create-failed.
                _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_load_failed)) }
            } catch (e: Exception) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_create_failed)) }
            } finally {
                _uiState.update { it.copy(isLoading = false, recommendationPreview = it.recommendationPreview?.copy(isCreating = false)) }
            }
        }
    }

}
