/*
 * Chooses the title resource for the join button: append when an editable current draft exists,
 * otherwise create.
 */
package com.sysatra.feature.socialpublish.domain

import com.sysatra.feature.socialpublish.R

object SocialDraftJoinCTAPolicy {
    fun titleRes(hasEditableCurrentDraft: Boolean): Int =
        if (hasEditableCurrentDraft) R.string.social_draft_join_cta_append else R.string.social_draft_join_cta_create
}
