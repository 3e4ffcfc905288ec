package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A single queued topology operation.
 */
@Entity(
    tableName = "scene_topology_ops",
    indices = [Index("stateRaw"), Index("createdAtMillis")],
)
/**
 * A new op starts pending, with zero attempts and no last-attempt time.
 */
data class SceneTopologyOpEntity(
    @PrimaryKey val opId: String,
    /** Serialized operation payload. */
    val payloadJson: String,
    val createdAtMillis: Long,
    val attemptCount: Int = 0,
    val lastAttemptAtMillis: Long? = null,
    val stateRaw: String = SceneTopologyOpState.PENDING.raw,
) {
    /**
     * Only stateRaw holds the stored value; state is re-parsed from it on every access.
     */
    val state: SceneTopologyOpState get() = SceneTopologyOpState.fromRaw(stateRaw)
}
