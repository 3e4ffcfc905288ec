/*
 * Supplies the album-description screens with string resource ids and one cost value through a
 * stateless object, so callers look copy up here instead of reading R directly. Every function but
 * costPoints returns a fixed id. Most ids come from this module's R, and the cancel label comes
 * from the shared common module.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes
import com.sysatra.core.model.AlbumDescriptionCreditPolicy

internal object AlbumDescriptionCopy {
    /**
     * A length cap exposed as a compile-time constant. Nothing in this object checks text against
     * it, so any code that reads it must apply the limit itself.
     */
    const val MAX_RUNES = 500

    @StringRes fun sectionTitleRes() = R.string.albums_desc_section_title

    @StringRes fun sectionEditRes() = R.string.albums_desc_section_edit

    @StringRes fun readEditRes() = R.string.albums_desc_read_edit

    @StringRes fun updatedBadgeRes() = R.string.albums_desc_updated_badge

    @StringRes fun sheetTitleRes() = R.string.albums_desc_sheet_title

    @StringRes fun placeholderRes() = R.string.albums_desc_placeholder

    @StringRes fun saveRes() = R.string.albums_save

    /**
     * This id lives in the common feature module's R, so renaming that string there breaks this
     * accessor rather than any resource in this module.
     */
    @StringRes fun cancelRes() = com.sysatra.feature.common.R.string.common_cancel

    @StringRes fun deleteRes() = R.string.albums_desc_delete

    @StringRes fun savedToastRes() = R.string.albums_desc_saved

    @StringRes fun deletedToastRes() = R.string.albums_desc_deleted

    @StringRes fun saveFailedRes() = R.string.albums_save_failed

    @StringRes fun deleteFailedRes() = R.string.albums_desc_delete_failed

    @StringRes fun offlineErrorRes() = R.string.albums_desc_offline

    @StringRes fun charLimitHintRes() = R.string.albums_desc_char_limit

    @StringRes fun personaLabelRes() = R.string.albums_desc_persona

    @StringRes fun personaDefaultRes() = R.string.albums_desc_persona_default

    @StringRes fun placesTitleRes() = R.string.albums_desc_places

    @StringRes fun placesEmptyRes() = R.string.albums_desc_places_empty

    @StringRes fun placesClearedRes() = R.string.albums_desc_places_cleared

    @StringRes fun placesRestoreRes() = R.string.albums_desc_places_restore

    @StringRes fun placesSaveHintRes() = R.string.albums_desc_places_save_hint

    @StringRes fun hintTitleRes() = R.string.albums_desc_hint_title

    @StringRes fun hintPlaceholderRes() = R.string.albums_desc_hint_placeholder

    @StringRes fun toneTitleRes() = R.string.albums_desc_tone

    @StringRes fun lengthTitleRes() = R.string.albums_desc_length

    @StringRes fun generateActionRes() = R.string.albums_desc_generate

    @StringRes fun regenerateActionRes() = R.string.albums_desc_regenerate

    @StringRes fun generateFailedRes() = R.string.albums_desc_generate_failed

    @StringRes fun resultPickTitleRes() = R.string.albums_desc_pick_title

    @StringRes fun candidateUseRes() = R.string.albums_desc_use

    @StringRes fun manualActionRes() = R.string.albums_desc_manual

    /**
     * This returns the same resource as placeholderRes, so both inputs show identical text.
     * Repointing one of them changes only that accessor's screen.
     */
    @StringRes fun manualPlaceholderRes() = R.string.albums_desc_placeholder

    @StringRes fun clearActionRes() = R.string.albums_desc_clear

    @StringRes fun backToComposeRes() = R.string.albums_desc_back_compose

    @StringRes fun factsPreviewPrefixRes() = R.string.albums_desc_facts_prefix

    @StringRes fun regenerateHintRes() = R.string.albums_desc_regenerate_hint

    @StringRes fun billingConfirmTitleRes() = R.string.albums_desc_billing_title

    @StringRes fun billingConfirmActionRes() = R.string.albums_desc_billing_action

    @StringRes fun creditsInsufficientTitleRes() = R.string.albums_desc_credits_insufficient

    @StringRes fun deleteConfirmTitleRes() = R.string.albums_desc_delete_confirm_title

    @StringRes fun deleteConfirmMessageRes() = R.string.albums_desc_delete_confirm

    @StringRes fun generatingRes() = R.string.albums_desc_generating

    @StringRes fun generateTimeoutRes() = R.string.albums_desc_generate_timeout

    @StringRes fun generateBusyRes() = R.string.albums_desc_generate_busy

    @StringRes fun creditsBannerRes() = R.string.albums_desc_credits_banner

    @StringRes fun creditsBannerCostOnlyRes() = R.string.albums_desc_credits_cost_only

    /**
     * This is not a resource id. The value is fetched from AlbumDescriptionCreditPolicy on each
     * call rather than cached, so a changed estimate shows up the next time the copy is built.
     */
    fun costPoints(): Int = AlbumDescriptionCreditPolicy.estimatedCostPoints()

    @StringRes fun billingConfirmMessageRes() = R.string.albums_desc_billing_message

    @StringRes fun creditsInsufficientMessageRes() = R.string.albums_desc_credits_insufficient_message
}
