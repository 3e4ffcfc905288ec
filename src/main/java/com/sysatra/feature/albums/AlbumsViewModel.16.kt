package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.SmartAlbumRule
import com.sysatra.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumsViewModel(
    private val coverStore: AlbumCoverStore,
    private val localMetaStore: AlbumLocalMetaStore,
    private val authTokenStore: AuthTokenStore,
    private val firstAutoEnrollService: AlbumFirstAutoEnrollService,
) : ViewModel() {
    private val _uiState = MutableStateFlow(AlbumsUiState())

    // Confirmed smart-album creation: creates the album, stores its local metadata,
    // runs the first auto-enroll and reports the outcome through the UI state.
    fun createConfirmedSmartAlbum(
        title: String,
        description: String,
        rule: SmartAlbumRule,
        onCreated: (AlbumDto) -> Unit,
    ) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(actionInProgress = true)
            }
            try {
                val me = authTokenStore.getUserId().orEmpty()
                val name = title.trim()
                // A whitespace-only title is rejected here before any album is created.
                if (name.isEmpty()) {
                    _uiState.update {
                        it.copy(
                            actionInProgress = false,
                            message = AlbumsToast.Res(R.string.albums_create_failed),
                        )
                    }
                    return@launch
                }
                val descriptionForMeta = description.trim()
                val smartAlbum = createPrivateSmartAlbumShell(name)
                // Metadata is saved before auto-enroll, so a failed enroll still leaves the
                // predicate stored for the new album.
                localMetaStore.save(
                    uid = me,
                    albumId = smartAlbum.id,
                    description = descriptionForMeta,
                    predicate = rule,
                    includeInMap = false,
                )
                val enrollResult =
                    firstAutoEnrollService.runIfNeeded(
                        AlbumFirstAutoEnrollService.Request(
                            uid = me,
                            dto = smartAlbum,
                            predicate = rule,
                            isConfirm = true,
                        ),
                    )
                // This runs only if auto-enroll returned. A throw there leaves the album and its
                // metadata saved but not marked as reviewed.
                localMetaStore.markInitialReviewCompleted(me, smartAlbum.id)
                coverStore.invalidate()
                refresh()
                onCreated(smartAlbum)
                // No toast when nothing was enrolled. Otherwise the count, such as 3, fills the
                // message argument.
                if (enrollResult.enrolledCount > 0) {
                    _uiState.update {
                        it.copy(
                            message = AlbumsToast.Res(
                                AlbumFirstAutoEnrollCopy.enrolledToastRes(),
                                listOf(enrollResult.enrolledCount),
                            ),
                        )
                    }
                }
            } catch (e: ApiException) {
                _uiState.update {
                    it.copy(message = AlbumsToast.Res(R.string.albums_create_failed))
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(message = AlbumsToast.Res(R.string.albums_load_failed))
                }
            } finally {
                // This clears the busy flag on every exit path, including the blank-title early
                // return and both catch branches.
                _uiState.update {
                    it.copy(actionInProgress = false)
                }
            }
        }
    }

}
