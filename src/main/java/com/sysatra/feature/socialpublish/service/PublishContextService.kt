package com.sysatra.feature.socialpublish.service

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

/**
 * Kept top-level so only one DataStore exists for this file name.
 */
private val Context.publishContextDataStore by preferencesDataStore(name = "sysatra_social_publish_context")
