/*
 * Gives every Context one preferences DataStore, stored under this name, which the prompt store
 * reads and edits.
 */
@file:JvmName("SocialStyleLearningPromptStoreKt")

package com.sysatra.feature.socialpublish.service

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.styleLearningPromptStore by preferencesDataStore(
    name = "sysatra_style_learning_prompt"
)
