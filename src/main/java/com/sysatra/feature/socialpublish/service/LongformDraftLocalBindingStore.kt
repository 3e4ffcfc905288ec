/*
 * Persists three values per draft token in private SharedPreferences: an ordered reference list
 * and a phash list, each as a JSON string array, plus a caption session id. Every method trims the
 * token and ignores blank tokens, so a padded token reaches the same keys. Writes go through apply
 * without waiting, and clear removes all three entries together.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class LongformDraftLocalBindingStore @Inject constructor(
    @ApplicationContext context: Context,
) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Overwrites any earlier list for this token; an empty list is still stored as a JSON array.
     */
    fun save(draftToken: String, orderedRefs: List<String>) {
        val token = draftToken.trim()
        if (token.isEmpty()) return
        prefs.edit()
            .putString(refsKey(token), json.encodeToString(orderedRefs))
            .apply()
    }

    fun load(draftToken: String): List<String>? {
        val token = draftToken.trim()
        if (token.isEmpty()) return null
        val raw = prefs.getString(refsKey(token), null) ?: return null
        // Unreadable or mistyped JSON yields null, the same as a missing entry, instead of
        // throwing.
        return runCatching { json.decodeFromString<List<String>>(raw) }.getOrNull()
    }

    fun savePhashes(draftToken: String, phashes: List<String>) {
        val token = draftToken.trim()
        if (token.isEmpty()) return
        prefs.edit()
            .putString(phashKey(token), json.encodeToString(phashes))
            .apply()
    }

    fun loadPhashes(draftToken: String): List<String>? {
        val token = draftToken.trim()
        if (token.isEmpty()) return null
        val raw = prefs.getString(phashKey(token), null) ?: return null
        return runCatching { json.decodeFromString<List<String>>(raw) }.getOrNull()
    }

    fun saveCaptionSessionId(draftToken: String, sessionId: String) {
        val token = draftToken.trim()
        // A blank session id is ignored rather than stored, so it never overwrites an existing id.
        if (token.isEmpty() || sessionId.isBlank()) return
        prefs.edit().putString(captionSessionKey(token), sessionId).apply()
    }

    fun loadCaptionSessionId(draftToken: String): String? {
        val token = draftToken.trim()
        if (token.isEmpty()) return null
        // A blank stored value is reported as absent.
        return prefs.getString(captionSessionKey(token), null)?.takeIf { it.isNotBlank() }
    }

    fun clear(draftToken: String) {
        val token = draftToken.trim()
        if (token.isEmpty()) return
        // One editor batches the three removals, so they are applied together.
        prefs.edit()
            .remove(refsKey(token))
            .remove(phashKey(token))
            .remove(captionSessionKey(token))
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "longform.draft.local_binding"
        private const val REFS_PREFIX = "longform.draft.localRefs."
        private const val PHASH_PREFIX = "longform.draft.phashes."
        private const val CAPTION_SESSION_PREFIX = "longform.draft.captionSessionId."

        /**
         * A key is the prefix plus the trimmed token, e.g. token "a1" gives
         * longform.draft.localRefs.a1; the distinct prefixes keep the three values apart.
         */
        private fun refsKey(token: String): String = REFS_PREFIX + token

        private fun phashKey(token: String): String = PHASH_PREFIX + token

        private fun captionSessionKey(token: String): String = CAPTION_SESSION_PREFIX + token
    }
}
