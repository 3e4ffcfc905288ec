package com.sysatra.feature.socialpublish.domain

object MemoirImportQuota {
    /**
     * Resolves the import quota for a create flow.
     *
     * `null` yields [MemoirImportTier.UNDETERMINED] with the first-free selection limit.
     */
    fun resolve(firstGenerationUsed: Boolean?): MemoirImportQuotaDecision = when (firstGenerationUsed) {
        // An unknown state still gets the smaller limit (10, not 24), so an undetermined user can
        // never select the larger batch.
        null -> MemoirImportQuotaDecision(
            tier = MemoirImportTier.UNDETERMINED,
            selectionLimit = MemoirImportSpec.FIRST_FREE_SCREENSHOT_LIMIT,
        )

        false -> MemoirImportQuotaDecision(
            tier = MemoirImportTier.FIRST_FREE,
            selectionLimit = MemoirImportSpec.FIRST_FREE_SCREENSHOT_LIMIT,
        )

        true -> MemoirImportQuotaDecision(
            tier = MemoirImportTier.SUBSEQUENT,
            selectionLimit = MemoirImportSpec.SUBSEQUENT_SCREENSHOT_LIMIT,
        )
    }
}
