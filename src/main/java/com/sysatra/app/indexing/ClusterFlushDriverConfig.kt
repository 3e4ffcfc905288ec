package com.sysatra.app.indexing

/** Poll intervals, timeouts and batch limits for the cluster flush driver. */
internal object ClusterFlushDriverConfig {
    /**
     * All _MS values are milliseconds; DRAIN_TIMEOUT_MS equals 400 driver polls of 50 ms.
     */
    const val DRIVER_POLL_MS = 50L
    const val PERSISTENCE_WAIT_MS = 150L
    const val DRAIN_TIMEOUT_MS = 20_000L
    const val GEOCODING_BATCH_LIMIT = 30
    const val FACE_CHUNK = 50
    const val SLOT_RETRY_MS = 2_000L
    const val THERMAL_BACKOFF_MS = 2_000L
}
