package com.sysatra.feature.wishlist

/** Which kind of credit a prompt is about: free uses left, or a paid balance that may be unknown. */
internal sealed interface CreditPrompt {
    data class Free(val remaining: Int) : CreditPrompt
    /**
     * A null balance means unknown, which differs from zero.
     */
    data class Paid(val balance: Int?) : CreditPrompt
}
