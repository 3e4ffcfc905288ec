package com.sysatra.feature.albums

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Top-level so only one DataStore opens this file per process.
 */
internal val Context.photoRecommendationStateDataStore: DataStore<Preferences> by
  preferencesDataStore(name = "sysatra_photo_recommendation_state")
