/*
 * Resolves a write-consent answer: a grant hands pending to applyFile, and a refusal clears the
 * writing flag.
 */
package com.sysatra.feature.timeline.place

import kotlinx.coroutines.flow.update

internal suspend fun PlaceRecognitionViewModel.onWriteConsentBody(granted: Boolean, pending: PendingConsent?) {
    if (granted) applyFile(pending)
    else {
        // A null or non-Apply pending skips clearStagedWrite but still resets writing.
        if (pending is PendingConsent.Apply) clearStagedWrite()
        _uiState.update { it.copy(writing = false) }
    }
}
