/*
 * Supplies string resource IDs for the batch print queue and add-to-album actions.
 */
package com.sysatra.feature.timeline

internal object TimelineSelectionCopy {
    fun addToPrintQueueRes(): Int = R.string.timeline_batch_print_queue

    fun addToAlbumRes(): Int = R.string.timeline_batch_add_to_album
}
