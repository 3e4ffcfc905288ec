/*
 * Defines a closed set of status hints, each either a payload-free data object or a data class
 * holding counts, names or preformatted text. Because the class is sealed, a `when` over a hint
 * can cover every case without an else branch.
 */
package com.sysatra.feature.shared

sealed class OriginalRequestInboxStatusHint {
    data object Saving : OriginalRequestInboxStatusHint()
    data object Saved : OriginalRequestInboxStatusHint()
    /**
     * The counts are plain Ints with no check that approved is at most total or that either is
     * non-negative, so PartialApprovedByMe(7, 5) constructs fine.
     */
    data class PartialApprovedByMe(val approved: Int, val total: Int) : OriginalRequestInboxStatusHint()
    data class PartialUnfulfillableHandled(val ready: Int, val total: Int) : OriginalRequestInboxStatusHint()
    data class PartialUnfulfillableReady(val ready: Int, val total: Int) : OriginalRequestInboxStatusHint()
    data class PartialDeclinedReady(val ready: Int, val total: Int) : OriginalRequestInboxStatusHint()
    data object UploadingHandled : OriginalRequestInboxStatusHint()
    data class UploadingHandledPartial(val approved: Int, val total: Int) : OriginalRequestInboxStatusHint()
    /**
     * Names are stored as given, with no trimming or empty check. Equality compares this field, so
     * two Uploading hints with the same name are equal.
     */
    data class Uploading(val name: String) : OriginalRequestInboxStatusHint()
    data class UploadingPartial(val name: String, val approved: Int, val total: Int) : OriginalRequestInboxStatusHint()
    data object Unfulfillable : OriginalRequestInboxStatusHint()
    data object UnfulfillableHandled : OriginalRequestInboxStatusHint()
    data object RejectedByMe : OriginalRequestInboxStatusHint()
    data object CancelledByMe : OriginalRequestInboxStatusHint()
    data object CancelledByOther : OriginalRequestInboxStatusHint()
    data class RejectedByPhotographer(val name: String) : OriginalRequestInboxStatusHint()
    /**
     * The interval arrives as an already formatted String, so this type does no time arithmetic.
     */
    data class ExpiresIn(val interval: String) : OriginalRequestInboxStatusHint()
    data class Expired(val name: String) : OriginalRequestInboxStatusHint()
    data class Revoked(val name: String) : OriginalRequestInboxStatusHint()
    data object LivePreparing : OriginalRequestInboxStatusHint()
    data class ReadyWindow(val window: String) : OriginalRequestInboxStatusHint()
    data class PendingReceived(val name: String, val interval: String) : OriginalRequestInboxStatusHint()
}
