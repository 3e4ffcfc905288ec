package com.sysatra.app.indexing

/**
 * Shared tuning constants, where steadyStateIncrementalCaptureMax is the default fresh-capture
 * limit for jobNeedsContinuation.
 */
object LibraryIndexOrganizingPolicy {
    const val mediaStoreDebounceDefaultMs = 500L
    const val mediaStoreDebounceOrganizedCompleteMs = 100L
    const val steadyStateIncrementalCaptureMax = 60
}
