package com.sysatra.feature.shared

/** Result of one publish-reconcile pass. */
enum class PersonTagReconcileOutcome {
    /**
     * The pass published. Noop and Retry both mean nothing was published.
     */
    Published,

    /** Reconcile finished without publishing. */
    Noop,

    /** Transient failure; retry later. */
    Retry,
}
