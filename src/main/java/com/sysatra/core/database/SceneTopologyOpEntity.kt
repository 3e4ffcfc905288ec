/*
 * Room row for one queued topology operation, holding its serialized payload, creation time, retry
 * count, last attempt time and state string.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A single queued topology operation.
 */
@Entity(
    tableName = "scene_topology_ops",
)
data class SceneTopologyOpEntity(
    @PrimaryKey @ColumnInfo(name = "op_id") val opId: String,
    /** Serialized operation payload. */
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
    @ColumnInfo(name = "attempt_count") val attemptCount: Int = 0,
    @ColumnInfo(name = "last_attempt_at_millis") val lastAttemptAtMillis: Long? = null,
    @ColumnInfo(name = "state_raw") val stateRaw: String = SceneTopologyOpState.PENDING.raw,
) {
    /**
     * Computed from stateRaw on every read, so changing the state means writing a new stateRaw.
     */
    val state: SceneTopologyOpState get() = SceneTopologyOpState.fromRaw(stateRaw)
}
