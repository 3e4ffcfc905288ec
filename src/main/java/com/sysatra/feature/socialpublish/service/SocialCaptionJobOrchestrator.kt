package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.CaptionQuoteMatch

/**
 * Straight field-by-field copy into the domain model, with no defaults or rewriting.
 */
fun QuoteMatchAPIItem.toDomain() = CaptionQuoteMatch(
    id = id,
    type = type,
    text = text,
    author = author,
    source = source,
    dynasty = dynasty,
    variant = variant,
)
