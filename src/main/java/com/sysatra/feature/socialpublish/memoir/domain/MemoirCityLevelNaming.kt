package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Null, empty or whitespace-only gives null; "  ab " gives "ab".
 */
internal fun String?.trimmedNonEmpty(): String? = this?.trim()?.ifEmpty { null }
