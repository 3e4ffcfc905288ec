/*
 * Holds the key string that names the priority media ids.
 */
package com.sysatra.app.indexing

object LibraryIndexPriorityWorkerKeys {
    const val MEDIA_IDS = "priority_media_ids"
}
