/*
 * Holds the user-facing copy for the original-photo request flow in three forms: fixed Chinese
 * string constants plus three short reason keys, getters that return string resource IDs, and
 * formatters that pass counts and names into Resources.getString. The formatters reach their
 * resources either through the matching *Res getter or through R directly. The last four functions
 * build similar messages as fixed text when no Resources instance is available, so their output is
 * never localized. The object keeps no state, and every member is a plain lookup or format call.
 */
package com.sysatra.feature.shared

import android.content.res.Resources

/**
 * Copy strings and string resources for the original-photo request flow.
 */
object OriginalRequestCopy {
    const val ALBUM_SKIP_DOWNLOADED = "其他人的原图都已下载，可保存到相册"
    const val ALBUM_SKIP_SAVED = "其他人的原图都已保存到相册"
    /**
     * Unlike the surrounding constants, the REASON_ values are short lowercase ASCII keys rather
     * than display text. The visible labels for privacy, missing and busy rejections come from the
     * rejectReason*Res getters further down.
     */
    const val REASON_BUSY = "busy"
    const val REASON_MISSING = "missing"
    const val REASON_PRIVACY = "privacy"
    const val RETRY_UPLOAD_STARTED = "正在重试上传…"
    const val SAVE_CACHE_ONLY = "原图已下载到 App，可稍后保存到相册"
    const val SAVE_EXPIRED = "原图下载已过期，请重新请求"
    const val SAVE_PROCESSING_FAILED = "原图还在处理中，请稍后再试"
    const val SAVE_TO_PHOTOS_CACHE_ONLY = "原图已在缓存，写入相册失败"
    const val SAVE_TO_PHOTOS_FAILED = "保存到相册失败"
    const val SAVE_TO_PHOTOS_SUCCESS = "已保存到系统相册"
    const val VIEWER_PENDING_LABEL = "已请求"
    const val VIEWER_REQUEST_CTA = "请求原图"
    const val VIEWER_RETRY_CTA = "重新请求"
    const val VIEWER_SAVED_LABEL = "已保存原图"
    const val VIEWER_SAVE_TO_PHOTOS = "保存到相册"

    /**
     * sheetTitleRes and viewerRequestCtaRes return the same resource ID, so editing that string
     * changes both the sheet title and the viewer button. saveToPhotosRes and
     * viewerSaveToPhotosRes share an ID in the same way.
     */
    fun sheetTitleRes(): Int = R.string.shared_original_request_cta
    fun titleCountRes(): Int = R.string.shared_original_request_title_count
    fun submitRes(): Int = R.string.shared_original_request_confirm_cta
    /**
     * This is the only getter that takes its ID from the common module's R. It has to be fully
     * qualified because the bare R in this file resolves to this feature module's resources.
     */
    fun cancelRes(): Int = com.sysatra.feature.common.R.string.common_cancel

    fun inboxTitleRes(): Int = R.string.shared_original_request_inbox_title
    fun tabPendingRes(): Int = R.string.shared_original_request_inbox_tab_pending
    fun tabRespondedRes(): Int = R.string.shared_original_request_inbox_tab_responded
    fun tabSentRes(): Int = R.string.shared_original_request_inbox_tab_sent
    fun emptyPendingRes(): Int = R.string.shared_original_request_inbox_empty_pending
    fun emptyRespondedRes(): Int = R.string.shared_original_request_inbox_empty_responded
    fun emptySentRes(): Int = R.string.shared_original_request_inbox_empty_sent

    fun rejectRes(): Int = R.string.shared_original_request_action_reject
    fun approveRes(): Int = R.string.shared_original_request_action_approve

    fun partialTitleRes(): Int = R.string.shared_original_request_partial_title
    fun partialConfirmRes(): Int = R.string.shared_original_request_partial_confirm
    fun partialHintRes(): Int = R.string.shared_original_request_partial_hint
    fun partialEmptyRes(): Int = R.string.shared_original_request_partial_empty
    fun partialUnreadableHintRes(): Int = R.string.shared_original_request_partial_unreadable_hint
    fun partialUnreadableBadgeRes(): Int = R.string.shared_original_request_partial_unreadable_badge

    fun rejectReasonTitleRes(): Int = R.string.shared_original_reject_reason_title
    fun rejectReasonPrivacyRes(): Int = R.string.shared_original_reject_reason_privacy
    fun rejectReasonMissingRes(): Int = R.string.shared_original_reject_reason_missing
    fun rejectReasonBusyRes(): Int = R.string.shared_original_reject_reason_busy

    fun bodyRes(): Int = R.string.shared_original_request_body
    fun purposeHintRes(): Int = R.string.shared_original_request_purpose_hint

    fun saveToPhotosRes(): Int = R.string.shared_original_save_to_photos_label
    fun saveToPhotosSuccessRes(): Int = R.string.shared_original_save_success
    fun saveToPhotosCacheOnlyRes(): Int = R.string.shared_original_save_cache_only
    fun saveToPhotosFailedRes(): Int = R.string.shared_original_save_failed
    /**
     * Neither rate-limit resource has a constant or a formatter in this object. Any format
     * arguments these strings need must be supplied by the caller.
     */
    fun saveRateLimitedRes(): Int = R.string.shared_original_save_rate_limited
    fun saveRateLimitedPartialRes(): Int = R.string.shared_original_save_rate_limited_partial

    fun viewerRequestCtaRes(): Int = R.string.shared_original_request_cta
    fun viewerPendingLabelRes(): Int = R.string.shared_original_pending_label
    fun viewerSavedLabelRes(): Int = R.string.shared_original_saved_label
    fun viewerSaveToPhotosRes(): Int = R.string.shared_original_save_to_photos_label
    fun viewerRetryCtaRes(): Int = R.string.shared_original_retry_cta

    fun retryUploadRes(): Int = R.string.shared_original_upload_retry
    fun retryUploadStartedRes(): Int = R.string.shared_original_upload_retry_started

    fun statusUnfulfillableRes(): Int = R.string.shared_photo_status_unfulfillable
    fun statusUnfulfillableSentRes(): Int = R.string.shared_original_request_unfulfillable_sent
    fun cancelRequestRes(): Int = R.string.shared_original_request_cancel
    fun cancelledToastRes(): Int = R.string.shared_original_request_cancelled_toast
    fun albumSkipSavedRes(): Int = R.string.shared_original_album_skip_saved
    fun albumSkipDownloadedRes(): Int = R.string.shared_original_album_skip_downloaded
    fun albumSkipInFlightRes(): Int = R.string.shared_original_album_skip_inflight
    fun confirmBodyMultiRes(): Int = R.string.shared_original_request_confirm_body_multi

    /**
     * photoCount is passed as a positional format argument, so the title_count resource text needs
     * a placeholder that accepts an integer. Otherwise String.format fails at runtime.
     */
    fun title(res: Resources, photoCount: Int): String =
        res.getString(titleCountRes(), photoCount)

    fun albumSkipInFlight(res: Resources, photographerCount: Int): String =
        res.getString(albumSkipInFlightRes(), photographerCount)

    /**
     * Arguments are passed positionally in the order name, album, count. The resource's
     * placeholders must follow that order; for example, the call ("A", "Trip", 3) fills the first,
     * second and third slots in turn.
     */
    fun albumPreviewTitle(res: Resources, name: String, album: String, count: Int): String =
        res.getString(R.string.shared_original_album_preview_title, name, album, count)

    fun albumPreviewMulti(res: Resources, photographers: Int, photos: Int): String =
        res.getString(R.string.shared_original_album_preview_multi, photographers, photos)

    fun albumPersonLine(res: Resources, name: String, count: Int): String =
        res.getString(R.string.shared_original_album_preview_person_line, name, count)

    fun confirmTitle(res: Resources, name: String): String =
        res.getString(R.string.shared_original_request_confirm_title, name)

    fun confirmBody(res: Resources, name: String): String =
        res.getString(R.string.shared_original_request_confirm_body, name)

    fun sentToast(res: Resources, name: String): String =
        res.getString(R.string.shared_original_request_sent_toast, name)

    fun sentToastMulti(res: Resources, count: Int): String =
        res.getString(R.string.shared_original_request_sent_toast_multi, count)

    /**
     * succeeded goes in the first slot and failed in the second. For example, 3 sent and 1 failed
     * must map to those two slots in that order.
     */
    fun sentToastPartial(res: Resources, succeeded: Int, failed: Int): String =
        res.getString(R.string.shared_original_request_sent_toast_partial, succeeded, failed)

    // Fixed-text variants used where no Resources are at hand.
    fun albumSkipInFlight(photographerCount: Int): String =
        "已向 $photographerCount 位拍摄者请求，等待处理"

    /**
     * This overload differs from sentToast(Resources, String) only by the missing Resources
     * parameter. Changing the wording in the resource does not change this text, so the two
     * versions must be kept in step by hand.
     */
    fun sentToast(name: String): String =
        "已通知 $name,等待响应"

    fun sentToastMulti(count: Int): String =
        "已向 $count 位拍摄者发送请求"

    /**
     * With succeeded = 3 and failed = 1 this yields "已向 3 位拍摄者发送请求，1 条未能发出".
     */
    fun sentToastPartial(succeeded: Int, failed: Int): String =
        "已向 $succeeded 位拍摄者发送请求，$failed 条未能发出"
}
