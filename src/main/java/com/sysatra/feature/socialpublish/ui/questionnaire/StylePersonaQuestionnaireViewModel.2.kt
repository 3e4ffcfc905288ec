package com.sysatra.feature.socialpublish.ui.questionnaire

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per file; a second active instance throws.
 */
internal val Context.questionnaireDataStore: DataStore<Preferences> by preferencesDataStore(name = "sysatra_persona_questionnaire")
