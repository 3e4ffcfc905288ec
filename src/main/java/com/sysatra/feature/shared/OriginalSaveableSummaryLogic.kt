/*
 * Decides from request state whether an original can still be saved; isFingerprintSaveable applies
 * its checks in a fixed priority order.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.OriginalRequestStatus

object OriginalSaveableSummaryLogic {

    fun isSaveableStatus(status: OriginalRequestStatus): Boolean =
        status == OriginalRequestStatus.AVAILABLE ||
            status == OriginalRequestStatus.DOWNLOADING ||
            status == OriginalRequestStatus.FULFILLED

    fun isFingerprintSaveable(
        fingerprintId: String,
        dismissed: Boolean,
        alreadySaved: Boolean,
        cached: Boolean,
        liveMotionPending: Boolean,
        ttlExpired: Boolean,
        status: OriginalRequestStatus,
        availableForDownload: Boolean,
        unfulfillable: Boolean,
    ): Boolean {
        if (fingerprintId.isBlank()) return false
        if (dismissed || alreadySaved || unfulfillable) return false
        if (liveMotionPending) return false
        // A cached copy outranks expiry, status and download availability, so a cached item with
        // status FULFILLED still returns true.
        if (cached) return true
        if (ttlExpired) return false
        // Unlike isSaveableStatus, FULFILLED without a cache returns false here.
        if (status == OriginalRequestStatus.FULFILLED) return false
        // Example: AVAILABLE, not cached and not expired, but availableForDownload false, returns
        // false.
        if (!availableForDownload) return false
        return status == OriginalRequestStatus.AVAILABLE ||
            status == OriginalRequestStatus.DOWNLOADING
    }
}
