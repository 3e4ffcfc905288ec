/*
 * Maps album-detail selection actions and result messages to Android string resource ids, so
 * labels and toasts come from one place. Most members return a fixed id. Only printQueueToastRes
 * chooses among four ids, based on a print-queue outcome and a count of skipped remote items.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.PrintQueueAddOutcome

internal object AlbumDetailSelectionCopy {
    fun actionRemoveRes(): Int = R.string.albums_selection_remove
    fun actionPrintRes(): Int = R.string.albums_selection_print
    fun actionMosaicRes(): Int = R.string.albums_mosaic
    fun actionRequestOriginalRes(): Int = R.string.albums_request_original
    fun actionSetCoverRes(): Int = R.string.album_cover_set_title
    fun requestOriginalBatchLabelRes(): Int = R.string.albums_request_original_count
    fun menuOriginalInboxRes(): Int = R.string.albums_original_inbox_menu
    fun originalRequestSentToastRes(): Int = R.string.albums_original_request_sent
    fun originalRequestEmptySelectionRes(): Int = R.string.albums_original_request_empty
    fun originalRequestFailedRes(): Int = R.string.albums_original_request_failed
    fun printAddedRes(): Int = R.string.albums_print_added
    fun printAlreadyInQueueRes(): Int = R.string.albums_print_already
    fun coverSetSuccessRes(): Int = R.string.albums_cover_set_success
    fun coverSetFailedRes(): Int = R.string.albums_cover_set_failed
    fun coverSharePendingRes(): Int = R.string.albums_cover_share_pending
    fun coverNotInAlbumRes(): Int = R.string.albums_cover_not_in_album
    fun coverNetworkRequiredRes(): Int = R.string.albums_cover_network_required
    fun removeConfirmTitleRes(): Int = R.string.albums_remove_confirm_title
    fun removeConfirmMessageRes(): Int = R.string.albums_remove_confirm_message
    fun removeConfirmRes(): Int = R.string.albums_remove
    fun removedToastRes(): Int = R.string.albums_removed_toast
    fun removeFailedRes(): Int = R.string.albums_remove_failed
    fun skippedRemotePrintToastRes(): Int = R.string.albums_print_skipped_remote

    fun printQueueToastRes(outcome: PrintQueueAddOutcome, skippedRemoteCount: Int): Int {
        // Any positive count switches to the with-skip wording. Zero or a negative count keeps the
        // plain message.
        val hasSkippedRemote = skippedRemoteCount > 0
        // Only AllDuplicates selects the already-in-queue wording, and every other outcome reads
        // as added. For example, AllDuplicates with skippedRemoteCount 2 gives
        // albums_print_already_with_skip, and any other outcome with 0 gives printAddedRes().
        return when (outcome) {
            is PrintQueueAddOutcome.AllDuplicates ->
                if (hasSkippedRemote) {
                    R.string.albums_print_already_with_skip
                } else {
                    printAlreadyInQueueRes()
                }
            else ->
                if (hasSkippedRemote) {
                    R.string.albums_print_added_with_skip
                } else {
                    printAddedRes()
                }
        }
    }

    /**
     * Holds the raw purpose strings for original requests; DOWNLOAD is the only value defined
     * here.
     */
    object OriginalRequestPurposeValue {
        const val DOWNLOAD = "download"
    }
}
