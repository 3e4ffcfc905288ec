/*
 * Drops duplicate style personas for a draft and lists the ids of surplus template-backed copies,
 * keeping the earliest-created entry in both cases.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.StylePersonaEntity

object StylePersonaDeduper {

    fun distinctForDraft(personas: List<StylePersonaEntity>): List<StylePersonaEntity> {
        // Oldest entry wins: template-backed personas are keyed by template id, others by emoji and name.
        val seenTemplateIds = mutableSetOf<String>()
        val seenLegacyKeys = mutableSetOf<Pair<String, String>>()
        // Sorting oldest first means the first entry for each key is the one kept; the final sort
        // restores display order.
        return personas
            .sortedWith(compareBy({ it.createdAtMillis }, { it.sortOrder }, { it.id }))
            .filter {
                // Trimming makes " t1" and "t1" one key; a blank id falls through to the emoji and
                // name key.
                val templateId = it.sourceTemplateId.trim()
                if (templateId.isNotEmpty()) {
                    // Set add returns false for a key already seen, so filter drops that later
                    // persona.
                    seenTemplateIds.add(templateId)
                } else {
                    seenLegacyKeys.add(it.emoji.trim() to it.displayName.trim())
                }
            }
            .sortedBy { it.sortOrder }
    }

    fun duplicateTemplatePersonaIds(personas: List<StylePersonaEntity>): List<String> {
        // Blank template ids are skipped, and groups use the trimmed id.
        return personas
            .filter { it.sourceTemplateId.isNotBlank() }
            .groupBy { it.sourceTemplateId.trim() }
            .values
            .flatMap { entries ->
                if (entries.size <= 1) {
                    emptyList()
                } else {
                    // The oldest entry stays; for three copies, the two newer ids are returned.
                    entries
                        .sortedWith(compareBy({ it.createdAtMillis }, { it.id }))
                        .drop(1)
                        .map { it.id }
                }
            }
    }
}
