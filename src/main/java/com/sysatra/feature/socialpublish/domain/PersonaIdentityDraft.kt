package com.sysatra.feature.socialpublish.domain

object PersonaIdentityDraft {
    data class Patch(
        val displayName: String,
        val emoji: String,
    )

    /** The non-empty identity override, or [fallback] when [override] is absent / blank. */
    fun resolvedValue(override: String?, fallback: String): String =
        override?.trim().orEmpty().ifEmpty { fallback }

    /**
     * The edited name and emoji, with blank edits falling back to the existing
     * values, or `null` when nothing changed.
     */
    fun patch(
        existingName: String,
        existingEmoji: String,
        editedName: String,
        editedEmoji: String,
    ): Patch? {
        // Blank edits keep the existing value rather than replacing it with blank text.
        val name = editedName.trim().ifBlank { existingName }
        val emoji = editedEmoji.trim().ifBlank { existingEmoji }
        // Trimmed edits are compared, so " Ann " over an existing "Ann" returns null.
        return if (name == existingName && emoji == existingEmoji) {
            null
        } else {
            Patch(displayName = name, emoji = emoji)
        }
    }
}
