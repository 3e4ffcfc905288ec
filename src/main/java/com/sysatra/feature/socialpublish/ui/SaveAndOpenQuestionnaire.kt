/*
 * Waits for the editor save, then opens the questionnaire with the persona id and the identity's
 * name and emoji.
 */
package com.sysatra.feature.socialpublish.ui

internal suspend fun saveAndOpenQuestionnaire(
    viewModel: PublishContextEditorViewModel,
    openQuestionnaire: (String, String, String) -> Unit,
    editingPersonaId: String,
) {
    viewModel.saveNowAndAwait()
    // Identity is read only after the save returns.
    val identity = viewModel.identity.value
    openQuestionnaire(editingPersonaId, identity.name, identity.emoji)
}
