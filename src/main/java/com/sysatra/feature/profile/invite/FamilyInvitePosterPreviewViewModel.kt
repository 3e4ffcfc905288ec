/*
 * Keeps the state for a family invite poster preview screen. configure saves the family name and
 * invite code, loads the photo pool count, then starts the first render. setIncludePhotos and
 * shufflePhotos change the settings and render again. Each render cancels the one before it and
 * reads its settings at the moment it is called. share sends the current bitmap, but only when
 * UiState allows it.
 */
package com.sysatra.feature.profile.invite

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

private const val TAG = "InvitePosterPreview"

@HiltViewModel
class FamilyInvitePosterPreviewViewModel @Inject constructor(
    private val shareService: FamilyInviteShareService
) : ViewModel() {
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private var familyName: String = ""
    private var inviteCode: String = ""
    /**
     * Holds the latest render so the next render call can cancel it.
     */
    private var renderJob: Job? = null

    fun configure(familyName: String, inviteCode: String, context: Context) {
        this.familyName = familyName
        this.inviteCode = inviteCode
        viewModelScope.launch {
            // If the count lookup fails, the count falls back to 0, which keeps canShuffle false.
            val poolCount = runCatching {
                shareService.posterPhotoPoolCount()
            }.getOrDefault(0)
            _uiState.update { it.copy(photoPoolCount = poolCount) }
            renderPoster(context)
        }
    }

    fun setIncludePhotos(include: Boolean, context: Context) {
        val s = _uiState.value
        // Returns early when the value is unchanged, so no render is started for nothing.
        if (s.includePhotos == include) return
        _uiState.update { it.copy(includePhotos = include) }
        renderPoster(context)
    }

    fun shufflePhotos(context: Context) {
        val s = _uiState.value
        if (!s.canShuffle) return
        // Adds 3 on each shuffle; for example, 0 becomes 3 and then 6. Nothing in this class sets
        // it back to 0.
        _uiState.update { it.copy(photoOffset = it.photoOffset + 3) }
        renderPoster(context)
    }

    fun share(context: Context) {
        val bitmap = _uiState.value.posterBitmap ?: return
        // Sharing also needs no render or share to be running.
        if (!_uiState.value.canShare) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSharing = true) }
            runCatching {
                shareService.sharePosterBitmap(context, bitmap)
            }
            _uiState.update { it.copy(isSharing = false) }
        }
    }

    private fun renderPoster(context: Context) {
        renderJob?.cancel()
        // The settings are read before launch, so the render uses the values from the time of this
        // call.
        val snapshot = _uiState.value
        val includePhotos = snapshot.includePhotos
        val photoOffset = snapshot.photoOffset
        renderJob = viewModelScope.launch {
            _uiState.update { it.copy(isRendering = true) }
            val result =
                runCatching {
                    shareService.renderFamilyInvitePoster(context, familyName, inviteCode, includePhotos, photoOffset)
                }
            // Throws if this job was cancelled while rendering, so an outdated render never sets
            // the bitmap or clears isRendering for a newer one.
            ensureActive()
            result.exceptionOrNull()?.let { error ->
                Log.e(TAG, "invite poster render failed", error)
            }
            // When rendering fails, posterBitmap is set to null, and that turns canShare off.
            _uiState.update { it.copy(isRendering = false, posterBitmap = result.getOrNull()) }
        }
    }

    data class UiState(
        val posterBitmap: Bitmap? = null,
        val isRendering: Boolean = false,
        val isSharing: Boolean = false,
        val includePhotos: Boolean = true,
        val photoOffset: Int = 0,
        val photoPoolCount: Int = 0
    ) {
        /**
         * Needs more than three photos in the pool; a count of 3 gives false.
         */
        val canShuffle: Boolean get() = includePhotos && photoPoolCount > 3
        val canShare: Boolean get() = posterBitmap != null && !isRendering && !isSharing
    }
}
