/*
 * Keeps one boolean in a preferences DataStore recording whether the draft style-learning prompt
 * was dismissed. Dismissing writes true, and clearing removes the key rather than writing false.
 * Reads treat a missing key as not dismissed.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class SocialStyleLearningPromptStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val draftDismissedKey = booleanPreferencesKey("draft_prompt_dismissed")

    /**
     * Only a stored true compares equal, so an absent key reads false. The call to first() takes
     * the current snapshot and stops collecting.
     */
    suspend fun isDraftPromptDismissed(): Boolean =
        context.styleLearningPromptStore.data
            .map { preferences -> preferences[draftDismissedKey] == true }
            .first()

    suspend fun dismissDraftPrompt() {
        context.styleLearningPromptStore.edit { preferences ->
            preferences[draftDismissedKey] = true
        }
    }

    // Only re-enables the prompt once enough samples have been collected.
    suspend fun clearDraftPromptDismissIfTrusted(totalSamples: Int) {
        // For example, 4 samples returns without touching the store, while 5 removes the key so
        // the next read reports false.
        if (totalSamples < 5) return
        context.styleLearningPromptStore.edit { preferences ->
            preferences.remove(draftDismissedKey)
        }
    }
}
