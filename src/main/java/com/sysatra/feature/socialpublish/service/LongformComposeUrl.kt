/*
 * Trims a compose link, returning null when blank and prefixing the studio host to paths that
 * start with /p/.
 */
package com.sysatra.feature.socialpublish.service

object LongformComposeUrl {
    fun normalize(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        return if (trimmed.startsWith("/p/")) "https://studio.example$trimmed" else trimmed
    }
}
