/*
 * Maps add-photos sheet situations to Android string resource ids, keeping the choice of text out
 * of the UI. Most functions return a fixed id. The success message comes from addedSuccessRes,
 * which weighs a cloud-sync flag and a video-sharing outcome. Callers can compute those inputs
 * with syncingToCloud and hasSharedVideo from the album's visibility policy.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.feature.common.ShareVideoDisclosurePolicy

object AlbumAddPhotosCopy {
    fun unconfirmedRes(): Int = R.string.album_add_photos_sheet_unconfirmed

    fun allAddedRes(): Int = R.string.album_add_photos_sheet_all_added_body

    fun videoLocalOnlyRes(): Int = R.string.albums_video_local_only

    fun searchPromptRes(): Int = R.string.album_add_photos_sheet_search_prompt

    fun searchEmptyTitleRes(): Int = R.string.album_add_photos_sheet_search_empty_title

    fun searchEmptyBodyRes(): Int = R.string.album_add_photos_sheet_search_empty_body

    fun searchNlSoonRes(): Int = R.string.albums_search_nl_soon

    fun searchContentUnsupportedRes(): Int = R.string.albums_search_content_unsupported

    fun previewA11yRes(): Int = R.string.albums_preview_photo_a11y

    fun previewSelectRes(): Int = R.string.album_add_photos_preview_select

    fun previewDeselectRes(): Int = R.string.album_add_photos_preview_deselect

    fun previewSelectA11yRes(): Int = R.string.album_add_photos_preview_select_a11y

    fun previewDeselectA11yRes(): Int = R.string.album_add_photos_preview_deselect_a11y

    fun previewSelectedCountRes(): Int = R.string.album_add_photos_preview_selected

    fun previewPositionRes(): Int = R.string.album_add_photos_preview_position

    fun previewInfoRes(): Int = R.string.album_add_photos_preview_info

    fun unsavedTitleRes(): Int = R.string.album_add_photos_sheet_unsaved_title

    fun unsavedMessageRes(): Int = R.string.album_add_photos_sheet_unsaved_message

    fun unsavedSaveRes(): Int = R.string.album_add_photos_sheet_unsaved_save

    fun unsavedDiscardRes(): Int = R.string.album_add_photos_sheet_unsaved_discard

    fun unsavedStayRes(): Int = R.string.album_add_photos_sheet_unsaved_stay

    fun searchContentNoMatchRes(): Int = R.string.albums_search_no_match_dimension

    fun submitRes(): Int = R.string.album_add_photos_sheet_submit

    fun addedSuccessRes(
        syncingToCloud: Boolean,
        hasSharedVideo: Boolean = false,
        videoOutcome: ShareVideoDisclosurePolicy.Outcome = ShareVideoDisclosurePolicy.Outcome.None,
        showFirstDisclosure: Boolean = false,
    ): Int {
        // An explicit video outcome wins; otherwise hasSharedVideo alone is mapped to
        // LocalOnly(1), so a caller passing only the flag still gets video wording.
        val outcome = when {
            videoOutcome != ShareVideoDisclosurePolicy.Outcome.None -> videoOutcome
            hasSharedVideo -> ShareVideoDisclosurePolicy.Outcome.LocalOnly(1)
            else -> ShareVideoDisclosurePolicy.Outcome.None
        }
        // Example: a Synced outcome with syncingToCloud true and showFirstDisclosure false selects
        // the syncing video-share string; first-disclosure strings take priority over the plain
        // ones.
        return when (outcome) {
            is ShareVideoDisclosurePolicy.Outcome.Synced -> when {
                syncingToCloud && showFirstDisclosure ->
                    R.string.album_add_photos_sheet_added_syncing_video_share_first
                showFirstDisclosure ->
                    R.string.album_add_photos_sheet_added_video_share_first
                syncingToCloud ->
                    R.string.album_add_photos_sheet_added_syncing_video_share
                else ->
                    R.string.album_add_photos_sheet_added_video_share
            }
            is ShareVideoDisclosurePolicy.Outcome.LocalOnly -> when {
                // Local-only video outcomes ignore showFirstDisclosure.
                syncingToCloud -> R.string.album_add_photos_sheet_added_syncing_video
                else -> R.string.album_add_photos_sheet_added_video
            }
            // With no video involved, the result matches addedSuccessBaseRes for the same sync
            // flag.
            ShareVideoDisclosurePolicy.Outcome.None -> if (syncingToCloud) {
                R.string.album_add_photos_sheet_added_syncing
            } else {
                R.string.album_add_photos_sheet_added
            }
        }
    }

    /**
     * Same as addedSuccessRes with no video outcome.
     */
    fun addedSuccessBaseRes(syncingToCloud: Boolean): Int =
        if (syncingToCloud) {
            R.string.album_add_photos_sheet_added_syncing
        } else {
            R.string.album_add_photos_sheet_added
        }

    /**
     * Returns true only when there is a photo to upload, the visibility is present and not blank,
     * the policy is shared with others and the device is online; any failing check gives false.
     */
    fun syncingToCloud(
        visibility: String?,
        isOnline: Boolean,
        hasPhotoToUpload: Boolean = true,
    ): Boolean {
        if (!hasPhotoToUpload) return false
        val policy = visibility?.takeIf { it.isNotBlank() } ?: return false
        return AlbumPoliciesDefaults.Visibility.isSharedWithOthers(policy) && isOnline
    }

    /**
     * Mirrors syncingToCloud without the online check: a zero or negative video count, or a null
     * or blank visibility, gives false.
     */
    fun hasSharedVideo(visibility: String?, videoCount: Int): Boolean {
        if (videoCount <= 0) return false
        val policy = visibility?.takeIf { it.isNotBlank() } ?: return false
        return AlbumPoliciesDefaults.Visibility.isSharedWithOthers(policy)
    }
}
