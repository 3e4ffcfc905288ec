/*
 * Defines three inbox tabs, each carrying a label and an empty-state resource from
 * OriginalRequestCopy, and maps each tab to an OriginalRequestInboxKind.
 */
package com.sysatra.feature.shared

internal enum class InboxTab(
    val labelRes: Int,
    val emptyRes: Int,
) {
    Pending(OriginalRequestCopy.tabPendingRes(), OriginalRequestCopy.emptyPendingRes()),
    History(OriginalRequestCopy.tabRespondedRes(), OriginalRequestCopy.emptyRespondedRes()),
    Sent(OriginalRequestCopy.tabSentRes(), OriginalRequestCopy.emptySentRes()),
    ;

    /**
     * The exhaustive when means a new tab fails to compile until it is mapped here. History maps
     * to Handled.
     */
    fun kind(): OriginalRequestInboxKind =
        when (this) {
            Pending -> OriginalRequestInboxKind.Pending
            History -> OriginalRequestInboxKind.Handled
            Sent -> OriginalRequestInboxKind.Sent
        }
}
