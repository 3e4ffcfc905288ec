package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDescriptionFactsDto
import com.sysatra.core.model.AlbumDescriptionRulesDto

/**
 * Renders the description section content: fact chips and a short summary of the stored rules.
 */
object AlbumDescriptionSectionContent {

    /** Fact chips (time span start, places, people). Empty when absent. */
    fun chips(facts: AlbumDescriptionFactsDto?): List<AlbumDescriptionChip> {
        facts ?: return emptyList()
        return buildList {
            facts.timeSpan?.start?.takeIf { it.isNotBlank() }?.let { add(AlbumDescriptionChip.Literal(it)) }
            facts.places?.takeIf { it.isNotEmpty() }?.let { add(AlbumDescriptionChip.Places(it)) }
            facts.people?.let { people ->
                val named = (people.named ?: emptyList()).filter { it.isNotEmpty() }
                val unnamed = people.unnamedCount ?: 0
                if (named.isNotEmpty() || unnamed > 0) {
                    add(AlbumDescriptionChip.People(named = named, unnamedCount = unnamed))
                }
            }
        }
    }

    /**
     * Summarizes [rules]: structured event rules when present (null if none of their fields is set),
     * otherwise the non-empty `aiRuleText` as a literal, or null.
     */
    fun rulesSummary(rules: AlbumDescriptionRulesDto?): AlbumDescriptionSummaryPart? {
        rules ?: return null
        val eventCollect = rules.eventCollect
        if (eventCollect != null) {
            val summary = AlbumDescriptionSummaryPart.EventRules(
                dateWindow = eventCollect.dateWindow?.takeIf { it.isNotEmpty() },
                peopleText = eventCollect.peopleText?.takeIf { it.isNotEmpty() },
                includeScreenshots = eventCollect.includeScreenshots,
            )
            return if (summary.dateWindow != null || summary.peopleText != null || summary.includeScreenshots != null) summary else null
        }
        return rules.aiRuleText?.takeIf { it.isNotEmpty() }?.let { AlbumDescriptionSummaryPart.Literal(it) }
    }
}
