package com.sysatra.feature.common

/** Limits for thumbnail prefetch decoding. */
private object ThumbnailPrefetchPolicy {
    /**
     * File-private, so these limits can be read only within this file.
     */
    const val maxWindowSize = 96
    const val warmupHeadCount = 24
    const val decodeConcurrency = 4
}
