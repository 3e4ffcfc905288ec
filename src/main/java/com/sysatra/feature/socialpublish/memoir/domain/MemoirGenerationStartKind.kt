package com.sysatra.feature.socialpublish.memoir.domain

sealed class MemoirGenerationStartKind {
    /**
     * Starts directly, with no credit-spend confirmation step.
     */
    data object Run : MemoirGenerationStartKind()

    /** Spending [cost] credits has to be confirmed first. */
    data class ConfirmCreditSpend(
        val cost: Int,
    ) : MemoirGenerationStartKind()
}
