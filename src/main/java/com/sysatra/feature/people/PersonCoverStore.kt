/*
 * Keeps one cover override per person in a Preferences DataStore, keyed by the prefixed, trimmed,
 * lowercased display name. setCover and clearIfMedia write through keyFor. The overrides flow and
 * snapshot read every entry through parseAll. Each value is a pipe-joined string made by encode
 * and read back by decode: a media id, optionally followed by four box coordinates.
 */
package com.sysatra.feature.people

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.sysatra.core.database.NormalizedFaceBox
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class PersonCoverStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    val overrides: Flow<Map<String, PersonCoverOverride>> =
        context.personCoverDataStore.data.map { preferences -> parseAll(preferences) }

    suspend fun snapshot(): Map<String, PersonCoverOverride> =
        parseAll(context.personCoverDataStore.data.first())

    suspend fun setCover(displayName: String, override: PersonCoverOverride) {
        // A blank or whitespace-only name has no key, so the call returns without writing
        // anything.
        val key = keyFor(displayName) ?: return
        context.personCoverDataStore.edit { preferences ->
            preferences[key] = encode(override)
        }
    }

    /**
     * Drops the override when [mediaId] matches the persisted cover for [displayName].
     */
    suspend fun clearIfMedia(displayName: String, mediaId: Long) {
        val key = keyFor(displayName) ?: return
        context.personCoverDataStore.edit { preferences ->
            val current = preferences[key]?.let(::decode)
            // The read and the removal run inside one edit transaction, so the comparison sees the
            // value that is actually stored. A missing or undecodable entry never matches and
            // stays.
            if (current?.mediaId == mediaId) preferences.remove(key)
        }
    }

    private fun keyFor(displayName: String): Preferences.Key<String>? {
        // For example, "  Ana " and "ana" both map to "cover_ana", so their writes overwrite each
        // other.
        val normalized = displayName.trim().lowercase()
        if (normalized.isEmpty()) return null
        return stringPreferencesKey("$KEY_PREFIX$normalized")
    }

    fun parseAll(preferences: Preferences): Map<String, PersonCoverOverride> =
        preferences.asMap()
            .mapNotNull { (key, value) ->
                val name = key.name.removePrefix(KEY_PREFIX).takeIf { it.isNotEmpty() && it != key.name } ?: return@mapNotNull null
                val raw = value as? String ?: return@mapNotNull null
                val override = decode(raw) ?: return@mapNotNull null
                name to override
            }
            .toMap()

    companion object {
        private const val KEY_PREFIX = "cover_"

        internal fun encode(override: PersonCoverOverride): String {
            // Without a box the value is only the id, for example "42".
            val box = override.boundingBox ?: return override.mediaId.toString()
            return listOf(
                override.mediaId.toString(),
                box.left,
                box.top,
                box.right,
                box.bottom
            ).joinToString("|")
        }

        internal fun decode(raw: String): PersonCoverOverride? {
            val parts = raw.split("|")
            // A non-numeric id makes the whole entry unreadable, so parseAll skips it.
            val mediaId = parts.firstOrNull()?.toLongOrNull() ?: return null
            // Too few parts, an unparsable coordinate or a box failing isValid keeps the id and
            // drops only the box.
            if (parts.size < 5) return PersonCoverOverride(mediaId, boundingBox = null)
            val box = NormalizedFaceBox(
                left = parts[1].toFloatOrNull() ?: return PersonCoverOverride(mediaId, null),
                top = parts[2].toFloatOrNull() ?: return PersonCoverOverride(mediaId, null),
                right = parts[3].toFloatOrNull() ?: return PersonCoverOverride(mediaId, null),
                bottom = parts[4].toFloatOrNull() ?: return PersonCoverOverride(mediaId, null)
            ).takeIf { it.isValid() }
            return PersonCoverOverride(mediaId, box)
        }
    }
}
