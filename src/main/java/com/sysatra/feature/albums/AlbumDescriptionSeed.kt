package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDescriptionMetaDto

/**
 * First-open seed rule for the description editor, kept as a pure function.
 */
object AlbumDescriptionSeed {

    /**
     * Merge [incomingText] into [currentText] only when the editor is not editing or saving
     * and [currentText] is blank; an empty trimmed [incomingText] leaves the state unchanged.
     *
     * Returns the new text, meta, updatedAt and hasDescription; the caller assigns them to its state.
     */
    fun merge(
        currentText: String,
        currentMeta: AlbumDescriptionMetaDto?,
        currentUpdatedAt: String?,
        hasDescription: Boolean,
        isEditing: Boolean,
        isSaving: Boolean,
        incomingText: String?,
        incomingMeta: AlbumDescriptionMetaDto?,
        incomingUpdatedAt: String?,
    ): Seeded {
        // Already seeded, mid-edit or mid-save: leave state untouched.
        if (isEditing || isSaving || currentText.isNotBlank()) {
            return Seeded(currentText, currentMeta, currentUpdatedAt, hasDescription)
        }
        val seedText = incomingText?.trim().orEmpty()
        if (seedText.isEmpty()) {
            return Seeded(currentText, currentMeta, currentUpdatedAt, hasDescription)
        }
        return Seeded(
            text = seedText,
            meta = incomingMeta ?: currentMeta,
            updatedAt = incomingUpdatedAt ?: currentUpdatedAt,
            hasDescription = true,
        )
    }

    data class Seeded(
        val text: String,
        val meta: AlbumDescriptionMetaDto?,
        val updatedAt: String?,
        val hasDescription: Boolean,
    )
}
