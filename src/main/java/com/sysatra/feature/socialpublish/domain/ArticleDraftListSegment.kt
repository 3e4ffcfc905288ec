/*
 * Pairs each draft-list segment with its query string value.
 */
package com.sysatra.feature.socialpublish.domain

enum class ArticleDraftListSegment(
    val queryValue: String,
) {
    DRAFTS("drafts"),
    PUBLISHED("published"),
}
