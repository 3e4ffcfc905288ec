package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One batch in the album lifecycle ledger. */
@Entity(tableName = "album_lifecycle_batches")
data class AlbumLifecycleBatchEntity(
    @PrimaryKey @ColumnInfo(name = "batch_id") val batchId: String,
    @ColumnInfo(name = "album_id") val albumId: String,
    /** Raw batch kind value. */
    @ColumnInfo(name = "kind_raw") val kindRaw: String,
    @ColumnInfo(name = "photo_local_ids_json") val photoLocalIdsJson: String = "[]",
    @ColumnInfo(name = "photo_fingerprint_ids_json") val photoFingerprintIdsJson: String = "[]",
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
    @ColumnInfo(name = "acked_at_millis") val ackedAtMillis: Long? = null,
    @ColumnInfo(name = "dismissed_at_millis") val dismissedAtMillis: Long? = null,
    @ColumnInfo(name = "hidden_until_millis") val hiddenUntilMillis: Long? = null,
    @ColumnInfo(name = "contributor_user_id") val contributorUserId: String? = null,
    @ColumnInfo(name = "inference_profile_raw") val inferenceProfileRaw: String? = null,
)
