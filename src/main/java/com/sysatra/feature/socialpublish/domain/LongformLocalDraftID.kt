/*
 * Creates and checks local draft ids. make prefixes a random UUID, isLocal checks only the prefix,
 * and isValid checks length and characters but not the prefix.
 */
package com.sysatra.feature.socialpublish.domain

import java.util.UUID

/**
 * 本地长文草稿 id。
 * 格式：`local-<UUID>`。
 */
object LongformLocalDraftID {
    const val PREFIX: String = "local-"
    const val MIN_LENGTH: Int = 8
    const val MAX_LENGTH: Int = 64

    fun make(): String = PREFIX + UUID.randomUUID().toString()

    fun isLocal(token: String): Boolean = token.startsWith(PREFIX)

    fun isValid(id: String): Boolean {
        // An id from make is 42 characters, inside this range.
        if (id.length < MIN_LENGTH || id.length > MAX_LENGTH) return false
        return id.all { it.isLetterOrDigit() || it == '-' || it == '_' }
    }
}
