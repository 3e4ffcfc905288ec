/*
 * Stores the memory timeline as one JSON snapshot row, with revision counters that record whether
 * the latest build has been viewed.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "memory_timeline")
data class MemoryTimelineEntity(
    @PrimaryKey val id: Int = SINGLETON_ID,
    @ColumnInfo(name = "snapshot_json") val snapshotJson: String,
    val revision: Int = 0,
    @ColumnInfo(name = "last_viewed_revision") val lastViewedRevision: Int = 0,
    @ColumnInfo(name = "built_at_millis") val builtAtMillis: Long = 0L
) {
    companion object {
        /**
         * Fixed primary key that every DAO query filters on.
         */
        const val SINGLETON_ID = 1
    }
}
