package com.sysatra.feature.socialpublish.domain

/** First-use tier used by the import quota. */
enum class MemoirImportTier {
    FIRST_FREE,
    SUBSEQUENT,
    /**
     * Unknown first-use state; the quota still applies the first-free selection limit.
     */
    UNDETERMINED,
}
