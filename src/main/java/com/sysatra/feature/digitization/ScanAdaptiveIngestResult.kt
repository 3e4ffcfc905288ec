/*
 * Outcome of one ScanAdaptiveCapture.ingest call, for the caller's counters.
 */
package com.sysatra.feature.digitization

enum class ScanAdaptiveIngestResult {
    ANCHOR_SET,
    AUXILIARY_FUSED,
    AUXILIARY_REJECTED,
    FAILED,
}
