/*
 * Picks the toast string for a print-queue add: the exists message only for AllDuplicates,
 * otherwise the added message.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.PrintQueueAddOutcome

object PrintQueueToastMessages {

    fun allDuplicates(outcome: PrintQueueAddOutcome): Boolean =
        outcome is PrintQueueAddOutcome.AllDuplicates

    fun viewerMessageRes(outcome: PrintQueueAddOutcome): Int =
        if (allDuplicates(outcome)) {
            R.string.timeline_print_queue_exists
        } else {
            R.string.timeline_print_queue_added
        }
}
