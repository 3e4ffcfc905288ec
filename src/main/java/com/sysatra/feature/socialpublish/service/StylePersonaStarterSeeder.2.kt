package com.sysatra.feature.socialpublish.service

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one store for this file name per process.
 */
private val Context.starterPersonaDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_social_publish_starter_personas",
)
