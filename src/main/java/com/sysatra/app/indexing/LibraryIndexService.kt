package com.sysatra.app.indexing

import androidx.work.Data
import androidx.work.workDataOf

/**
 * processed and total are stored as given, without clamping.
 */
fun libraryScanProgressData(processed: Int, total: Int): Data = workDataOf(
    "scan_processed" to processed,
    "scan_total" to total,
)
