/*
 * Holds in-memory state for the social draft being edited: its id, photo count, whether the draft
 * preview is showing, and any timeline photo-pick handoff session. Each value is exposed as a
 * read-only StateFlow and changed only through the methods here. A handoff reuses its session id
 * as the draft id and marks the preview as shown. Ending it clears only the session id.
 */
package com.sysatra.feature.socialpublish.service

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class CurrentSocialDraftStore @Inject constructor() {
    private val _currentDraftId = MutableStateFlow<String?>(null)
    val currentDraftId: StateFlow<String?> = _currentDraftId.asStateFlow()

    private val _photoCount = MutableStateFlow(0)
    val photoCount: StateFlow<Int> = _photoCount.asStateFlow()

    private val _isDraftPreviewPresented = MutableStateFlow(false)
    val isDraftPreviewPresented: StateFlow<Boolean> = _isDraftPreviewPresented.asStateFlow()

    private val _timelinePhotoPickHandoffSessionId = MutableStateFlow<String?>(null)
    val timelinePhotoPickHandoffSessionId: StateFlow<String?> =
        _timelinePhotoPickHandoffSessionId.asStateFlow()

    fun setCurrent(draftId: String, photoCount: Int) {
        _currentDraftId.value = draftId
        // Negative counts are clamped to 0.
        _photoCount.value = photoCount.coerceAtLeast(0)
    }

    fun clearCurrent() {
        _currentDraftId.value = null
        _photoCount.value = 0
        _isDraftPreviewPresented.value = false
        _timelinePhotoPickHandoffSessionId.value = null
    }

    fun closeCurrentExplicitly() {
        clearCurrent()
    }

    fun markDraftPreviewPresented() {
        _isDraftPreviewPresented.value = true
    }

    fun markDraftPreviewDismissed() {
        _isDraftPreviewPresented.value = false
    }

    fun beginTimelinePhotoPickHandoff(sessionId: String, photoCount: Int) {
        _timelinePhotoPickHandoffSessionId.value = sessionId
        _photoCount.value = photoCount.coerceAtLeast(0)
        // The session id doubles as the current draft id, so currentDraftId observers see the
        // handoff as the active draft.
        _currentDraftId.value = sessionId
        _isDraftPreviewPresented.value = true
    }

    fun endTimelinePhotoPickHandoff(sessionId: String) {
        // A mismatched id is ignored, so ending an older session cannot clear a newer one.
        if (_timelinePhotoPickHandoffSessionId.value == sessionId) {
            _timelinePhotoPickHandoffSessionId.value = null
        }
    }

    fun isTimelinePhotoPickHandoff(sessionId: String): Boolean =
        _timelinePhotoPickHandoffSessionId.value == sessionId
}
