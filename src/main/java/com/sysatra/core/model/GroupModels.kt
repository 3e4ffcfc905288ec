/*
 * Maps group summaries to family summaries field by field and parses invite expiry text into epoch
 * milliseconds.
 */
package com.sysatra.core.model

import java.time.Instant

fun GroupSummaryDto.toFamilySummary(): FamilySummary = FamilySummary(
  id = id,
  name = name,
  inviteCode = inviteCode,
  memberCount = memberCount,
  ownerId = ownerId,
  requireApproval = requireApproval
)

/**
 * Any parse failure, such as text without a UTC offset, yields null rather than an exception.
 */
fun parseInviteExpiryMillis(value: String): Long? = runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
