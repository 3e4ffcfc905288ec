/*
 * Each queued item is keyed by mediaId, so a media item can be queued only once.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "print_queue_items")
data class PrintQueueEntity(
    @PrimaryKey val mediaId: Long,
    val addedAtMillis: Long,
    @ColumnInfo(name = "batch_index") val batchIndex: Int = 0,
)
