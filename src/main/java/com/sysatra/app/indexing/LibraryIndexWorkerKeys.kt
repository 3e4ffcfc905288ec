/*
 * Keys for worker data; INCREMENTAL selects incremental versus initial indexing.
 */
package com.sysatra.app.indexing

object LibraryIndexWorkerKeys {
    const val INCREMENTAL = "scan_incremental"
    const val PROCESSED = "scan_processed"
    const val TOTAL = "scan_total"
}
