/*
 * Holds deep-link work parsed from an incoming intent until UI code takes it: either an invite
 * code or an album to open. Consumers observe the StateFlows and call consume or consumeInviteCode
 * to take each value once, which clears it. A new offer overwrites any value not yet consumed.
 */
package com.sysatra.app.navigation

import android.content.Intent

import com.sysatra.core.common.InviteLinkParser

import java.net.URI

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class PendingAlbumDeepLinkStore @Inject constructor() {
    private val _pending = MutableStateFlow<PendingAlbumDeepLink?>(null)
    val pending: StateFlow<PendingAlbumDeepLink?> = _pending.asStateFlow()

    /** A family code from a `join` link or an album token from an `album-invite` link. */
    private val _pendingInviteCode = MutableStateFlow<String?>(null)
    val pendingInviteCode: StateFlow<String?> = _pendingInviteCode.asStateFlow()

    fun offer(albumId: String, openOriginalInbox: Boolean = false) {
        val id = albumId.trim()
        // Blank ids are dropped after trimming, so "  " stores nothing while " a1 " stores "a1".
        if (id.isEmpty()) return
        _pending.value = PendingAlbumDeepLink(id, openOriginalInbox)
    }

    fun offerFromIntent(intent: Intent?) {
        // A null intent, missing data, or a string that java.net.URI rejects ends processing with
        // nothing stored.
        val uri = intent?.data?.let { data -> runCatching { URI(data.toString()) }.getOrNull() } ?: return
        // Invite links open the join sheet rather than an album.
        val inviteCode = InviteLinkParser.familyInviteCode(uri) ?: InviteLinkParser.albumInviteToken(uri)
        if (inviteCode != null) {
            _pendingInviteCode.value = inviteCode
            return
        }
        val target = InviteLinkParser.albumPhotoTarget(uri)
        // A photo target's album id wins over a shared album id; if neither parses, nothing is
        // stored.
        val albumId = target?.albumId ?: InviteLinkParser.sharedAlbumId(uri) ?: return
        // The inbox flag is set only when the link carries an original request id.
        val openOriginal = InviteLinkParser.originalRequestId(uri) != null
        offer(albumId, openOriginalInbox = openOriginal)
    }

    fun consume(): PendingAlbumDeepLink? {
        val value = _pending.value
        _pending.value = null
        return value
    }

    /** Hands back the pending invite code once, like [consume]. */
    fun consumeInviteCode(): String? {
        val value = _pendingInviteCode.value
        _pendingInviteCode.value = null
        return value
    }
}
