/*
 * Extracts family invite codes, album invite tokens, shared album ids and album photo targets from
 * URIs. Each accepts either the custom sysatra scheme with a matching host, or a web host
 * containing "sysatra" with the target in the path. inviteInput combines the link parsers for free
 * text and falls back to a bare alphanumeric code. Query values come from a hand-written parser
 * over the raw query.
 */
package com.sysatra.core.common

import java.net.URI
import java.util.Locale

/**
 * 邀请 / 相册链接解析：`sysatra://join`、`sysatra://album-invite`、`sysatra://album`。
 */
object InviteLinkParser {
    /**
     * Custom-scheme links return the code query unchanged. Web links uppercase the second path
     * segment and remove its spaces, so /join/ab%2012 gives 'AB12'.
     */
    fun familyInviteCode(from: URI): String? {
        if ("sysatra".equals(from.scheme, ignoreCase = true) &&
             "join".equals(from.host, ignoreCase = true)
        ) {
            return queryValue(from, "code")
        }

        if (hostContainsSysatra(from.host)) {
            val parts = pathParts(from)
            if (parts.firstOrNull() == "join") {
                val raw = parts.getOrNull(1) ?: return null
                return normalizeFamilyCode(raw)
            }
        }

        return null
    }

    /**
     * 链接 query 中 `original_request` 的值；为空时返回 null。
     */
    fun originalRequestId(from: URI): String? {
        val raw = queryValue(from, "original_request")
        return if (raw.isNullOrEmpty()) null else raw
    }

    fun sharedAlbumId(from: URI): String? {
        // sysatra://album?album_id=xxx
        if (!"sysatra".equals(from.scheme, ignoreCase = true) ||
            !"album".equals(from.host, ignoreCase = true)
        ) {
            // Web links need /album/<id>; without a second segment the result is null.
            if (hostContainsSysatra(from.host)) {
                val parts = pathParts(from)
                if (parts.firstOrNull() == "album") {
                    parts.getOrNull(1)?.let { return it.ifEmpty { null } }
                }
            }
            return null
        }

        val parts = pathParts(from)
        val fromPath = parts.firstOrNull()?.ifEmpty { null }
        if (fromPath != null) return fromPath

        return queryValue(from, "album_id")
    }

    /**
     * 相册照片深链：`sysatra://album/<albumId>/photo/<sourceAssetId>`。
     */
    fun albumPhotoTarget(from: URI): AlbumPhotoDeepLink? {
        if (!"sysatra".equals(from.scheme, ignoreCase = true)) return null
        if (!"album".equals(from.host, ignoreCase = true)) return null
        val parts = pathParts(from)
        // Needs albumId/photo/assetId. Extra trailing segments are ignored, so .../photo/p1/more
        // still yields p1.
        if (parts.size < 3) return null
        if (parts[1] != "photo") return null
        val albumId = parts[0].ifEmpty { null } ?: return null
        val sourceAssetId = parts[2].ifEmpty { null } ?: return null
        return AlbumPhotoDeepLink(albumId, sourceAssetId)
    }

    fun albumInviteToken(from: URI): String? {
        if ("sysatra".equals(from.scheme, ignoreCase = true) &&
            "album-invite".equals(from.host, ignoreCase = true)
        ) {
            // Album tokens are uppercased in both link forms, unlike custom-scheme family codes.
            return queryValue(from, "token")?.uppercase()
        }

        if (hostContainsSysatra(from.host)) {
            val parts = pathParts(from)
            if (parts.firstOrNull() == "album-invite") {
                val tokenStr = parts.getOrNull(1) ?: return null
                return tokenStr.uppercase()
            }
        }

        return null
    }

    fun inviteInput(from: String): String? {
        val raw = from.trim()
        if (raw.isEmpty()) return null

        // Only parsed URIs that have a scheme are tried as links, with family codes checked before
        // album tokens. A link that yields nothing falls through and is rejected below, because
        // ':' is not a letter or digit.
        val uri = parseUri(raw)
        if (uri != null && !uri.scheme.isNullOrBlank()) {
            familyInviteCode(uri)?.let { return it }
            albumInviteToken(uri)?.let { return it }
        }

        val token = InviteInputFormat.normalized(raw)
        // For example, ' ab 12cd ' fails URI parsing, normalizes to 'AB12CD' and is returned,
        // while 'AB-123' is rejected. Unicode letters also pass isLetterOrDigit.
        if (token.length < 6) return null
        return if (token.all { it.isLetterOrDigit() }) token else null
    }

    /**
     * Substring match on the lowercased host, so any host containing sysatra qualifies.
     */
    private fun hostContainsSysatra(host: String?): Boolean =
        host?.lowercase(Locale.ROOT)?.contains("sysatra") == true

    private fun pathParts(uri: URI): List<String> {
        val path = uri.path ?: return emptyList()
        return path.split('/').filter { it.isNotEmpty() }
    }

    /**
     * 手动解析 query（优先 rawQuery），返回指定 key 的第一个非空白值。
     */
    private fun queryValue(uri: URI, key: String): String? {
        // rawQuery keeps percent-escapes, so values are returned undecoded: code=a%20b yields
        // 'a%20b'.
        val raw = uri.rawQuery ?: uri.query ?: return null
        for (pair in raw.split('&')) {
            val i = pair.indexOf('=')
            // Pairs without '=' or with an empty key are skipped. The first non-blank value of a
            // repeated key wins, so code=&code=X gives 'X'.
            if (i <= 0) continue
            val k = pair.substring(0, i)
            if (k != key) continue
            val v = pair.substring(i + 1)
            if (v.isNotBlank()) return v
        }
        return null
    }

    private fun normalizeFamilyCode(raw: String): String =
        raw.uppercase().replace(" ", "")

    private fun parseUri(value: String): URI? =
        try {
            // Text that is not a valid URI yields null, so inviteInput treats it as a bare code.
            URI(value)
        } catch (_: Throwable) {
            null
        }
}
