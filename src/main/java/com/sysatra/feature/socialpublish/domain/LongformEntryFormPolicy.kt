/*
 * Keeps the topic field of the longform entry form in step with the chosen article style. It also
 * builds the generation text: the style's topic, then any supplementary prompt lines after a blank
 * line.
 */
package com.sysatra.feature.socialpublish.domain

object LongformEntryFormPolicy {
    fun seedTopic(initialTopic: String, style: LongformArticleStyle): String {
        val trimmed = initialTopic.trim()
        if (trimmed.isNotEmpty()) return trimmed
        return style.displayName()
    }

    fun topicAfterStyleChange(
        currentTopic: String,
        oldStyle: LongformArticleStyle,
        newStyle: LongformArticleStyle,
    ): String {
        val trimmed = currentTopic.trim()
        // A blank topic, or one still equal to the old style's default name, counts as unedited
        // and is replaced by the new style's name.
        if (trimmed.isEmpty() || trimmed == oldStyle.displayName()) {
            return newStyle.displayName()
        }
        val stripped = LongformArticleStyle.stripKnownStylePrefix(trimmed)
        if (stripped.isEmpty()) return newStyle.displayName()
        return stripped
    }

    fun fullGenerationTopic(
        style: LongformArticleStyle,
        userTopic: String,
        supplementaryValues: List<KeyFactValue>,
    ): String {
        val generation = style.generationTopic(userTopic)
        val lines = LongformSupplementaryFieldSpec.promptLines(supplementaryValues, style)
        if (lines.isEmpty()) return generation
        return generation + "\n\n" + lines.joinToString("\n")
    }

    fun setSupplementaryValue(
        values: List<KeyFactValue>,
        fieldId: String,
        newValue: String,
    ): List<KeyFactValue> {
        val idx = values.indexOfFirst { it.id == fieldId }
        return when {
            // Only the first entry with a matching id is replaced, even when newValue is empty. An
            // id not yet in the list is appended only when newValue is non-empty.
            idx >= 0 -> values.toMutableList().also { it[idx] = KeyFactValue(fieldId, newValue) }
            newValue.isNotEmpty() -> values + KeyFactValue(fieldId, newValue)
            else -> values
        }
    }
}
