package com.sysatra.core.network

/**
 * Parsed Content-Range: bytes start-end/total.
 * [total] is null when the server reports "/ *".
 */
data class ByteContentRange(
    val start: Long,
    val total: Long?,
)
