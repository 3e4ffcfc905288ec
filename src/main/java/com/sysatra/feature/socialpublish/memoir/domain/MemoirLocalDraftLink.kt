package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.feature.socialpublish.domain.LongformLocalDraftID

/**
 * Links a memoir generation record to its local longform draft: the draft id is the local-draft
 * prefix, "memoir-" and the record id, so each record has one draft and the draft names its record.
 */
internal object MemoirLocalDraftLink {
    private const val PREFIX: String = LongformLocalDraftID.PREFIX + "memoir-"

    fun localDraftId(recordId: String): String = PREFIX + recordId

    /** The record id a local draft id names, or null when the id is no memoir link. */
    fun recordId(localDraftId: String): String? =
        localDraftId.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.takeIf { it.isNotEmpty() }
}
