/*
 * Immutable state of one attempt; style fields stay null until persistStyle sets them.
 */
package com.sysatra.feature.socialpublish.memoir.domain

data class MemoirAttemptSessionSnapshot(
    val requestId: String,
    val fingerprint: String,
    val createdAtMillis: Long,
    val styleAuthorId: String? = null,
    val styleWorkId: String? = null,
)
