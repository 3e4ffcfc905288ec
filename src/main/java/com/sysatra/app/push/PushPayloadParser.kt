/*
 * Turns a raw push payload string into a flat map of non-empty string values, then answers lookups
 * on that map. Ids come from an explicit key or, failing that, from a deeplink URI read through
 * InviteLinkParser. Display names come from the first non-blank key in a fixed order, with a
 * fallback. Call parse first; the other methods only read its output and return null, a fallback
 * or zero instead of throwing.
 */
package com.sysatra.app.push

import com.sysatra.core.common.InviteLinkParser
import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

/**
 * Normalizes push payloads (JSON, optionally URL-encoded) into a string map.
 */
object PushPayloadParser {
    const val DEFAULT_ACTOR = "好友"

    fun parse(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        // Text that does not start with { is URL-decoded, so %7B%22a%22%3A1%7D becomes {"a":1}; if
        // decoding throws, the trimmed raw text is used as is.
        val normalized = runCatching {
            raw.trim().takeIf { it.startsWith("{") }
                ?: URLDecoder.decode(raw.trim(), Charsets.UTF_8.name())
        }.getOrDefault(raw.trim())
        // Any JSON error, including input that is not an object, gives an empty map instead of an
        // exception; nested objects and arrays are kept as their JSON text.
        return runCatching {
            val json = JSONObject(normalized)
            buildMap {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = json.opt(key) ?: continue
                    put(key, value.toString())
                }
            }.filterValues { it.isNotEmpty() }
        }.getOrDefault(emptyMap())
    }

    fun albumId(data: Map<String, String>): String? {
        // An explicit album_id wins; otherwise the deeplink is tried, and an album-photo target is
        // preferred over a shared-album link.
        data["album_id"]?.takeIf { it.isNotBlank() }?.let { return it }
        val uri = deeplinkUri(data) ?: return null
        return InviteLinkParser.albumPhotoTarget(uri)?.albumId ?: InviteLinkParser.sharedAlbumId(uri)
    }

    fun requestId(data: Map<String, String>): String? {
        data["request_id"]?.takeIf { it.isNotBlank() }?.let { return it }
        val uri = deeplinkUri(data) ?: return null
        return InviteLinkParser.originalRequestId(uri)
    }

    fun actorName(data: Map<String, String>, fallback: String = "好友"): String =
        firstNonBlank(data, "actor_name", "contributor_name") ?: fallback

    fun contributorName(data: Map<String, String>, fallback: String = "好友"): String =
        firstNonBlank(data, "contributor_name", "actor_name") ?: fallback

    fun requesterName(data: Map<String, String>, fallback: String = "好友"): String =
        firstNonBlank(data, "actor_name", "requester_name") ?: fallback

    fun photographerName(data: Map<String, String>, fallback: String = "好友"): String =
        firstNonBlank(data, "actor_name", "photographer_name") ?: fallback

    /**
     * The first key that parses as an integer wins, so count=abc with photo_count=3 gives 3; if
     * neither parses, the result is 0.
     */
    fun count(data: Map<String, String>): Int =
        data["count"]?.toIntOrNull()
            ?: data["photo_count"]?.toIntOrNull()
            ?: 0

    /**
     * Values are trimmed before the emptiness test and are returned trimmed.
     */
    private fun firstNonBlank(data: Map<String, String>, vararg keys: String): String? {
        for (key in keys) {
            data[key]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    /**
     * A deeplink that is not a valid URI gives null instead of throwing.
     */
    private fun deeplinkUri(data: Map<String, String>) = data["deeplink"]
        ?.takeIf { it.isNotBlank() }
        ?.let { runCatching { URI(it) }.getOrNull() }
}
