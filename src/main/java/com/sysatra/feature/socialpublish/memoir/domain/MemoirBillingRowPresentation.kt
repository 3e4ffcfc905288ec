/*
 * Maps entry mode, precheck status and photo caps to one billing row style.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/** 计费行的呈现方式。 */
enum class MemoirBillingRowPresentation {
    Paid,
    ExpandedPaid,
    FirstFree,
    UnknownFirstFree,
    OfflineNeedsNetwork,
    ;

    companion object {
        fun resolve(
            entryMode: MemoirJobBillingMode,
            precheck: MemoirBillingPrecheckStatus,
            photoCap: Int,
            freePhotoCap: Int,
        ): MemoirBillingRowPresentation =
            when {
                entryMode == MemoirJobBillingMode.Paid -> Paid
                photoCap > freePhotoCap -> ExpandedPaid
                precheck == MemoirBillingPrecheckStatus.Offline -> OfflineNeedsNetwork
                precheck == MemoirBillingPrecheckStatus.Unknown -> UnknownFirstFree
                else -> FirstFree
            }
    }
}
