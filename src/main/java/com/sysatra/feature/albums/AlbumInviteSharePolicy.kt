/*
 * Stateless helpers for the album invite sheet: token normalising and display, photo-count and
 * label resources, poster-invite checks, poster code decoding and local cover filtering.
 * needsCreateInviteForPoster builds on resolvedInviteToken, which falls back to
 * tokenFromInviteUrl.
 */
package com.sysatra.feature.albums

import android.content.res.Resources
import java.util.Base64

object AlbumInviteSharePolicy {
    private const val AI_MONTHLY_TYPE = "ai_monthly"

    /**
     * Spaces are stripped first, so formatted input gives the same result; e.g. "AB12CD34" becomes
     * "AB12 CD34", while anything under six characters comes back unspaced.
     */
    fun formatAlbumToken(token: String): String {
        val compact = token.replace(" ", "")
        if (compact.length < 6) return compact
        return compact.take(4) + " " + compact.drop(4)
    }

    fun albumInviteURL(token: String): String =
        "https://sysatra.example/album-invite/${token.replace(" ", "")}"

    fun albumInviteDisplayURLRes(): Int = R.string.albums_invite_web_hint

    fun photoCountLabel(
        resources: Resources,
        albumType: String,
        photoCount: Int,
    ): String {
        // AI monthly albums use a plain string with the count as argument; others use the plurals
        // resource, passing photoCount both to pick the quantity form and to fill it.
        if (albumType == AI_MONTHLY_TYPE) {
            return resources.getString(R.string.albums_photo_count_ai_theme, photoCount)
        }
        return resources.getQuantityString(R.plurals.albums_photo_count, photoCount, photoCount)
    }

    fun photoCountLabelRes(albumType: String): Int =
        if (albumType == AI_MONTHLY_TYPE) {
            R.string.albums_photo_count_ai_theme
        } else {
            R.plurals.albums_photo_count
        }

    fun sentByLabelRes(): Int = R.string.albums_sent_by_label

    fun sentByFallbackNameRes(): Int = R.string.albums_me

    /** 从 inviteUrl 末段取 token */
    fun tokenFromInviteUrl(inviteUrl: String?): String? {
        val trimmed = inviteUrl?.trim() ?: return null
        // substringAfterLast returns the whole string when there is no '/', so a bare token still
        // resolves; a trailing slash gives a blank segment and null.
        val last = trimmed.substringAfterLast('/').takeIf { it.isNotBlank() } ?: return null
        return last.replace(" ", "").takeIf { it.isNotBlank() }
    }

    /** 优先 token，否则从 inviteUrl 末段取 token */
    fun resolvedInviteToken(
        token: String?,
        inviteUrl: String?,
    ): String? {
        // A token made only of spaces counts as absent and falls through to the URL.
        val fromField = token?.replace(" ", "")?.takeIf { it.isNotEmpty() }
        return fromField ?: tokenFromInviteUrl(inviteUrl)
    }

    /** 已有 token（或可从 URL 推出）且海报码/链接已缓存时无需再建邀请 */
    fun needsCreateInviteForPoster(
        token: String?,
        inviteUrl: String?,
        mpWxacodeBase64: String?,
        mpUrlLink: String?,
    ): Boolean {
        val resolved = resolvedInviteToken(token, inviteUrl)
        if (resolved.isNullOrBlank()) return true
        if (!mpWxacodeBase64.isNullOrBlank() || !mpUrlLink.isNullOrBlank()) return false
        return true
    }

    fun decodeWxacodeBytes(base64: String?): ByteArray? {
        val raw = base64 ?: return null
        // Accepts a "base64," data prefix or a bare payload; a malformed or empty decode yields
        // null instead of throwing.
        val payload = raw.substringAfter("base64,", raw).replace(Regex("\\s"), "").takeIf { it.isNotEmpty() } ?: return null
        return runCatching { Base64.getDecoder().decode(payload) }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    fun showsDualScan(
        hasWxacode: Boolean,
        wechatFallbackURL: String?,
    ): Boolean = hasWxacode || !wechatFallbackURL.isNullOrBlank()

    fun isLocalCoverUri(uri: String?): Boolean {
        val trimmed = uri?.trim() ?: ""
        return trimmed.startsWith("content://") || trimmed.startsWith("file://")
    }

    fun coverUri(localUri: String?): String? =
        localUri?.takeIf { isLocalCoverUri(it) }

    fun firstLocalCoverUri(uris: List<String>): String? =
        uris.firstOrNull { isLocalCoverUri(it) }
}
