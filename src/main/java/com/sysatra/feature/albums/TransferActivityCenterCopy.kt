package com.sysatra.feature.albums

/** String resources used by the transfer activity center. */
object TransferActivityCenterCopy {
    /**
     * Each getter returns only a resource id; resolving and formatting happen at the call site.
     */
    fun titleRes() = R.string.albums_transfer_title

    fun sectionShareRes() = R.string.albums_transfer_section_share

    fun pendingRes() = R.string.albums_transfer_pending

    fun uploadingRes() = R.string.albums_transfer_uploading

    fun failedRes() = R.string.albums_transfer_failed

    fun pausedRes() = R.string.albums_transfer_paused

    fun cellularOverrideRes() = R.string.albums_transfer_cellular

    /** Status line shown when there is nothing left to transfer. */
    fun allSyncedRes() = R.string.albums_transfer_all_synced

    fun retryAllRes() = R.string.albums_transfer_retry_all

    /** Footer copy for the "Retry All" affordance. */
    fun retryFooterRes() = R.string.albums_transfer_retry_footer

    fun manageCloudStorageRes() = R.string.albums_manage_cloud

    fun doneRes() = R.string.albums_done

    /**
     * The title uses the cloud-frozen string while the body uses the quota error string, so keep
     * the two consistent when editing either.
     */
    fun quotaErrorTitleRes() = R.string.albums_cloud_frozen_title

    fun quotaErrorBodyRes() = R.string.albums_quota_error_body
}
