package com.sysatra.feature.socialpublish.service

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** 弱连接建议的 Preferences DataStore。 */
private val Context.socialWeakSuggestDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_social_publish_weak_suggest",
)
