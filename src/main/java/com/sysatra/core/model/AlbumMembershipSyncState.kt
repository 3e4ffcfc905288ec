package com.sysatra.core.model

/**
 * fromRaw matches raw exactly, so case differences fall back to PendingAdd.
 */
enum class AlbumMembershipSyncState(val raw: String) {
    PendingAdd("pendingAdd"),
    PendingRemove("pendingRemove"),
    Synced("synced"),
    ;

    companion object {
        /** Unknown or null raw values fall back to [PendingAdd]. */
        fun fromRaw(raw: String?): AlbumMembershipSyncState =
            entries.find { it.raw == raw } ?: PendingAdd
    }
}
