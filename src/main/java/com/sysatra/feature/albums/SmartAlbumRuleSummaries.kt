/*
 * Turns each condition of a smart album rule into a one-line summary, either as a string-resource
 * spec with one format argument or as ready-made text. Both functions walk conditions.allOf in
 * order and choose which field to read from the condition type. They drop any condition whose type
 * is unmatched or whose needed field is null, so a rule with no usable conditions yields an empty
 * list.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.SmartAlbumRule

/** Localized summary line specs, one per rule condition that has a value. */
internal fun SmartAlbumRule.summaryLineSpecs(): List<AlbumRuleSummaryLine> {
    // Each spec's only argument is the raw field value, and city and admin-area conditions share
    // one resource. person.cooccurrence and date.within_days read value rather than equals, so a
    // condition of those types that holds only equals is skipped.
    return conditions.allOf.mapNotNull { c ->
        when (c.type) {
            "location.city", "location.admin_area" ->
                c.equals?.let { AlbumRuleSummaryLine.Res(R.string.albums_rule_location_admin, listOf(it)) }
            "location.place_name" ->
                c.equals?.let { AlbumRuleSummaryLine.Res(R.string.albums_rule_location_place, listOf(it)) }
            "person.cooccurrence" ->
                c.value?.let { AlbumRuleSummaryLine.Res(R.string.albums_rule_cooccurrence, listOf(it)) }
            "keyword" ->
                c.equals?.let { AlbumRuleSummaryLine.Res(R.string.albums_rule_keyword, listOf(it)) }
            "date.after" ->
                c.after?.let { AlbumRuleSummaryLine.Res(R.string.albums_rule_date_after, listOf(it)) }
            "date.before" ->
                c.before?.let { AlbumRuleSummaryLine.Res(R.string.albums_rule_date_before, listOf(it)) }
            "date.within_days" ->
                c.value?.let { AlbumRuleSummaryLine.Res(R.string.albums_rule_within_days, listOf(it)) }
            "life_stage.first_year" ->
                c.equals?.let { AlbumRuleSummaryLine.Res(R.string.albums_rule_first_year, listOf(it)) }
            else -> null
        }
    }
}

/** Plain-text summary lines, one per rule condition that has a value. */
internal fun SmartAlbumRule.summaryLines(): List<String> {
    // This uses the same type-to-field mapping as summaryLineSpecs but builds fixed-language text
    // inline with an emoji prefix, and the first-year line inserts the equals value twice. Editing
    // a case here does not change the resource-based specs.
    return conditions.allOf.mapNotNull { c ->
        when (c.type) {
            "location.city", "location.admin_area" ->
                c.equals?.let { "📍 拍摄地：$it" }
            "location.place_name" ->
                c.equals?.let { "📍 地点：$it" }
            "person.cooccurrence" ->
                c.value?.let { "👥 至少 ${it}人同框" }
            "keyword" ->
                c.equals?.let { "🔍 包含：$it" }
            "date.after" ->
                c.after?.let { "📅 $it 之后" }
            "date.before" ->
                c.before?.let { "📅 $it 之前" }
            "date.within_days" ->
                c.value?.let { "📅 最近 $it 天" }
            "life_stage.first_year" ->
                c.equals?.let {
                    "📅 ${it}出生后第一年内（按库中最早一张${it}照片起算 365 天）"
                }
            else -> null
        }
    }
}
