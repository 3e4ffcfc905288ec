/*
 * Keeps the user's own display name, person id and a hint-shown flag for each family id in the
 * mePersonDataStore preferences. Each key is a fixed prefix with the family id appended, so values
 * for different families never overwrite each other. Reads take the first snapshot of the data
 * flow, and writes go through edit, which applies each change atomically.
 */
package com.sysatra.core.datastore

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.first

/** 按 familyId 在本地存储「我」的 display_name、person id 以及提示是否已展示。 */
@Singleton
class MePersonStore @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    private fun nameKey(familyId: String) = stringPreferencesKey("me_name_$familyId")

    private fun personIdKey(familyId: String) = stringPreferencesKey("me_person_id_$familyId")

    private fun meHintKey(familyId: String) = booleanPreferencesKey("me_hint_$familyId")

    /**
     * Blank stored values are treated as absent, so callers only ever get null or a non-blank
     * name.
     */
    suspend fun meDisplayName(familyId: String): String? =
        context.mePersonDataStore.data.first()[nameKey(familyId)]?.takeIf { it.isNotBlank() }

    suspend fun setMeDisplayName(displayName: String?, familyId: String) {
        context.mePersonDataStore.edit { prefs ->
            val key = nameKey(familyId)
            // Null or blank input deletes the key instead of storing an empty string. Otherwise
            // the name is stored trimmed, so " Me " becomes "Me".
            if (displayName.isNullOrBlank()) {
                prefs.remove(key)
            } else {
                prefs[key] = displayName.trim()
            }
        }
    }

    /** null 表示尚未记录「我」对应的 person。 */
    suspend fun mePersonId(familyId: String): String? =
        context.mePersonDataStore.data.first()[personIdKey(familyId)]?.takeIf { it.isNotBlank() }

    suspend fun setMePersonId(personId: String?, familyId: String) {
        context.mePersonDataStore.edit { prefs ->
            val key = personIdKey(familyId)
            if (personId.isNullOrBlank()) {
                prefs.remove(key)
            } else {
                // Unlike the display name, the id is stored as given, without trimming.
                prefs[key] = personId
            }
        }
    }

    /**
     * A missing key reads as false, so the hint counts as unshown until markMeMarkedHintShown
     * writes true. Nothing in this class sets it back to false.
     */
    suspend fun hasShownMeMarkedHint(familyId: String): Boolean =
        context.mePersonDataStore.data.first()[meHintKey(familyId)] == true

    suspend fun markMeMarkedHintShown(familyId: String) {
        context.mePersonDataStore.edit { prefs ->
            prefs[meHintKey(familyId)] = true
        }
    }
}
