/*
 * Declares the Preferences DataStores as Context extension delegates. preferencesDataStore keeps
 * one instance per name, and each name has its own backing file.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sessionDataStore by preferencesDataStore(name = "sysatra_session")
internal val Context.sessionEventDataStore by preferencesDataStore(name = "sysatra_session_events")
internal val Context.onboardingDataStore by preferencesDataStore(name = "sysatra_onboarding")
internal val Context.profileDataStore by preferencesDataStore(name = "sysatra_profile")
internal val Context.timelineFilterDataStore by preferencesDataStore(name = "sysatra_timeline_filter")
