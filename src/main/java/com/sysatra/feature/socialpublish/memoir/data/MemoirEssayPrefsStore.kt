/*
 * Stores two per-account items in private SharedPreferences: a generation config draft kept as one
 * JSON string, and an attempt session spread over five separate keys. Every key carries the
 * account suffix, so each non-blank account has its own values. All writes use apply(), which
 * commits asynchronously. Loaders return null when nothing usable is stored rather than throwing.
 */
package com.sysatra.feature.socialpublish.memoir.data

import android.content.Context
import android.content.SharedPreferences
import com.sysatra.feature.socialpublish.memoir.domain.MemoirAttemptSessionSnapshot
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationConfigDraft
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Singleton
class MemoirEssayPrefsStore @Inject constructor(
    @ApplicationContext context: Context
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * encodeDefaults writes default-valued fields too, and ignoreUnknownKeys lets stored drafts
     * that carry extra fields still decode.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    fun saveDraft(account: String, draft: MemoirGenerationConfigDraft) {
        prefs.edit().putString(draftKey(account), json.encodeToString(MemoirGenerationConfigDraft.serializer(), draft)).apply()
    }

    fun loadDraft(account: String): MemoirGenerationConfigDraft? {
        val raw = prefs.getString(draftKey(account), null) ?: return null
        // A stored draft that no longer matches the serializer decodes to null, the same result as
        // having no draft at all.
        return runCatching { json.decodeFromString(MemoirGenerationConfigDraft.serializer(), raw) }.getOrNull()
    }

    fun clearDraft(account: String) {
        prefs.edit().remove(draftKey(account)).apply()
    }

    fun saveSession(account: String, snapshot: MemoirAttemptSessionSnapshot) {
        prefs.edit()
            .putString(sessionRequestKey(account), snapshot.requestId)
            .putString(sessionFingerprintKey(account), snapshot.fingerprint)
            .putLong(sessionCreatedKey(account), snapshot.createdAtMillis)
            .putString(sessionAuthorKey(account), snapshot.styleAuthorId.orEmpty())
            .putString(sessionWorkKey(account), snapshot.styleWorkId.orEmpty())
            .apply()
    }

    fun loadSession(account: String): MemoirAttemptSessionSnapshot? {
        val requestId = prefs.getString(sessionRequestKey(account), null)?.trim().orEmpty()
        // The trimmed request ID alone decides whether a session exists; when it is missing or
        // blank, the other four keys are ignored even if they are present.
        if (requestId.isEmpty()) return null
        val authorId = prefs.getString(sessionAuthorKey(account), null).orEmpty()
        val workId = prefs.getString(sessionWorkKey(account), null).orEmpty()
        val fingerprint = prefs.getString(sessionFingerprintKey(account), null).orEmpty()
        // A missing timestamp reads as 0L rather than failing the load.
        val createdAt = prefs.getLong(sessionCreatedKey(account), 0L)
        return MemoirAttemptSessionSnapshot(
            requestId = requestId,
            fingerprint = fingerprint,
            createdAtMillis = createdAt,
            styleAuthorId = authorId.takeIf { it.isNotBlank() },
            styleWorkId = workId.takeIf { it.isNotBlank() }
        )
    }

    fun clearSession(account: String) {
        // Removes all five session keys in one edit and leaves the draft untouched.
        prefs.edit()
            .remove(sessionRequestKey(account))
            .remove(sessionFingerprintKey(account))
            .remove(sessionCreatedKey(account))
            .remove(sessionAuthorKey(account))
            .remove(sessionWorkKey(account))
            .apply()
    }

    // Keys are scoped per account; a blank account uses the bare key.
    private fun suffix(account: String): String = if (account.isBlank()) "" else ".$account"

    /**
     * For example, account "a1" gives "memoir.generation.configDraft.a1", while "" and "  " both
     * give the bare "memoir.generation.configDraft".
     */
    private fun draftKey(account: String): String = DRAFT_KEY + suffix(account)
    private fun sessionRequestKey(account: String): String = SESSION_REQUEST_KEY + suffix(account)
    private fun sessionFingerprintKey(account: String): String = SESSION_FINGERPRINT_KEY + suffix(account)
    private fun sessionCreatedKey(account: String): String = SESSION_CREATED_KEY + suffix(account)
    private fun sessionAuthorKey(account: String): String = SESSION_AUTHOR_KEY + suffix(account)
    private fun sessionWorkKey(account: String): String = SESSION_WORK_KEY + suffix(account)

    companion object {
        private const val PREFS_NAME = "sysatra.memoir.essay"
        private const val DRAFT_KEY = "memoir.generation.configDraft"
        private const val SESSION_REQUEST_KEY = "memoir.attemptRequestID"
        private const val SESSION_FINGERPRINT_KEY = "memoir.attemptFingerprint"
        private const val SESSION_CREATED_KEY = "memoir.attemptCreatedAt"
        private const val SESSION_AUTHOR_KEY = "memoir.attemptStyleAuthor"
        private const val SESSION_WORK_KEY = "memoir.attemptStyleWork"
    }
}
