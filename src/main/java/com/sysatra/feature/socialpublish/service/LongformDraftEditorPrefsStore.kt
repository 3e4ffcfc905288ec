/*
 * Persists per-draft editor settings as one JSON string per draft token in a private
 * SharedPreferences file. These settings are article style, topic, target length and supplementary
 * key facts. save encodes a Prefs snapshot and load decodes it back. resolvedArticleStyle builds
 * on load, preferring the stored style, then one inferred from the topic, then TRAVELOGUE. Tokens
 * are trimmed first, so " a " and "a" share one entry.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import android.content.SharedPreferences
import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Singleton
class LongformDraftEditorPrefsStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    fun save(
        draftToken: String,
        articleStyle: LongformArticleStyle,
        topic: String? = null,
        targetTextLength: Int? = null,
        supplementaryValues: List<KeyFactValue>? = null,
    ) {
        val token = draftToken.trim()
        // Blank tokens are ignored, so nothing is ever stored under the bare prefix.
        if (token.isEmpty()) return
        val snapshot = Prefs(
            articleStyleRaw = articleStyle.rawValue,
            topic = topic,
            targetTextLength = targetTextLength,
            supplementaryValues = supplementaryValues
                ?.filter { it.value.trim().isNotEmpty() }
                ?.map { SerializedKeyFact(it.id, it.value) },
        )
        // Each save replaces the whole snapshot for that token; apply writes asynchronously.
        prefs.edit().putString(key(token), json.encodeToString(Prefs.serializer(), snapshot)).apply()
    }

    fun load(draftToken: String): Prefs? {
        val token = draftToken.trim()
        if (token.isEmpty()) return null
        val raw = prefs.getString(key(token), null) ?: return null
        // Malformed or undecodable JSON yields null instead of throwing.
        return runCatching { json.decodeFromString(Prefs.serializer(), raw) }.getOrNull()
    }

    fun resolvedArticleStyle(draftToken: String, topic: String): LongformArticleStyle {
        // The stored style is used only when fromRaw returns non-null for it; otherwise it falls
        // through to inference from the topic.
        LongformArticleStyle.fromRaw(load(draftToken)?.articleStyleRaw)?.let { return it }
        return LongformArticleStyle.infer(topic) ?: LongformArticleStyle.TRAVELOGUE
    }

    @Serializable
    data class SerializedKeyFact(
        val id: String,
        val value: String,
    )

    @Serializable
    data class Prefs(
        val articleStyleRaw: String,
        val topic: String? = null,
        val targetTextLength: Int? = null,
        val supplementaryValues: List<SerializedKeyFact>? = null,
    ) {
        fun supplementary(): List<KeyFactValue> =
            supplementaryValues.orEmpty().map { KeyFactValue(it.id, it.value) }
    }

    companion object {
        private const val PREFS_NAME = "longform.draft.editor_prefs"
        private const val KEY_PREFIX = "longform.draft.prefs."

        /**
         * For example, token "abc" maps to the key "longform.draft.prefs.abc".
         */
        private fun key(token: String): String = KEY_PREFIX + token
    }
}
