/*
 * Two outcomes: append to the draft with the given id, or create a new draft.
 */
package com.sysatra.feature.socialpublish.domain

sealed class CurrentSocialDraftJoinAction {
    data class Append(val draftId: String) : CurrentSocialDraftJoinAction()
    data object CreateNew : CurrentSocialDraftJoinAction()
}
