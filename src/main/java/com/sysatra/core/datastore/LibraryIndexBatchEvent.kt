/*
 * Defines three kinds of batch event, each carrying one batch's media ids, so consumers can match
 * on the subtype and read mediaIds the same way.
 */
package com.sysatra.core.datastore

sealed class LibraryIndexBatchEvent {
    abstract val mediaIds: List<Long>

    data class BatchSaved(
        override val mediaIds: List<Long>,
    ) : LibraryIndexBatchEvent()

    data class GpsPrefetched(
        override val mediaIds: List<Long>,
    ) : LibraryIndexBatchEvent()

    data class PostprocessBatch(
        override val mediaIds: List<Long>,
    ) : LibraryIndexBatchEvent()
}
