package com.sysatra.feature.people

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// 인물 centroid 캐시용 Preferences DataStore.
internal val Context.centroidDataStore: DataStore<Preferences> by preferencesDataStore(name = "sysatra_centroid_cache")
