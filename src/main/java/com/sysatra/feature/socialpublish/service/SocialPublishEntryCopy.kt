package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.R

/**
 * String resources of the social-post entry: the toasts shown when a photo selection opens or
 * joins a draft.
 */
object SocialPublishEntryCopy {
    /** None of the selected photos is in the library any more. */
    fun noUsablePhotosRes(): Int = R.string.social_publish_entry_no_photos

    /** One argument: how many photos the draft kept. */
    fun trimmedRes(): Int = R.string.social_publish_entry_trimmed

    /** Two arguments: photos added, then the draft's new total. */
    fun joinDraftAddedRes(): Int = R.string.social_publish_join_draft_added
}
