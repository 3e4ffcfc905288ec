/*
 * Holds at most one album ID awaiting an invite prompt: arm stores it (a blank ID clears it), and
 * a matching consume returns true once and clears it.
 */
package com.sysatra.feature.albums

/** 记录待弹出邀请提示的活动相册 ID；consume 命中一次后即清除。 */
object PendingEventAlbumInvitePrompt {
    @Volatile private var albumId: String? = null

    fun arm(id: String) {
        albumId = id.takeIf { it.isNotBlank() }
    }

    fun consume(id: String): Boolean {
        if (id.isBlank()) return false
        val pending = albumId ?: return false
        if (pending != id) return false
        albumId = null
        return true
    }

    fun clear() {
        albumId = null
    }
}
