/*
 * Stores longform local drafts as one JSON array in a single file, with one lock so that reads and
 * read-change-write updates in this process don't interleave. The public reads (loadAll, find and
 * localDraftId) return an empty list or null when the file is missing, unreadable, blank or
 * undecodable. Upsert and remove read through readAll, where a failed file read throws before
 * anything is saved. Drafts are keyed by localDraftId, and each change rewrites the whole list.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import com.sysatra.feature.socialpublish.domain.LongformLocalDraft
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Longform 本地草稿 JSON 持久化（[LongformLocalDraft]）。
 */
@Singleton
class LongformLocalDraftStore(
    private val file: File,
) {
    /**
     * Hilt builds the store on a file in the app's private files directory.
     */
    @Inject
    constructor(@ApplicationContext context: Context) : this(
        File(context.filesDir, FILENAME),
    )

    private val json = Json {
        encodeDefaults = true
        // Stored keys the model lacks are skipped rather than failing decode, and fields holding
        // default values are still written.
        ignoreUnknownKeys = true
    }

    private val lock = Any()

    fun loadAll(): List<LongformLocalDraft> = synchronized(lock) {
        if (!file.exists()) return emptyList()
        val raw = runCatching { file.readText() }.getOrNull().orEmpty()
        if (raw.isBlank()) return emptyList()
        runCatching { json.decodeFromString<List<LongformLocalDraft>>(raw) }.getOrElse { emptyList() }
    }

    /** As [loadAll], but a file that can't be read throws, so upsert and remove don't write over it. */
    private fun readAll(): List<LongformLocalDraft> = synchronized(lock) {
        if (!file.exists()) return emptyList()
        val raw = file.readText()
        if (raw.isBlank()) return emptyList()
        runCatching { json.decodeFromString<List<LongformLocalDraft>>(raw) }.getOrElse { emptyList() }
    }

    fun find(localDraftId: String): LongformLocalDraft? =
        loadAll().firstOrNull { it.localDraftId == localDraftId }

    /** 根据已 materialize 的 `draft_token` 反查本地草稿 id。 */
    fun localDraftId(materializedAsHostedToken: String): String? {
        // Matching uses the trimmed token, so " abc " finds a draft whose materializedDraftToken
        // is "abc"; a blank token returns null without reading the file.
        val t = materializedAsHostedToken.trim()
        if (t.isEmpty()) return null
        return loadAll().firstOrNull { it.materializedDraftToken == t }?.localDraftId
    }

    fun upsert(draft: LongformLocalDraft) {
        // Monitors are reentrant, so the nested readAll shares this lock and read-change-write
        // stays one step.
        synchronized(lock) {
            val all = readAll().toMutableList()
            val idx = all.indexOfFirst { it.localDraftId == draft.localDraftId }
            // An existing id is replaced in its current position, and a new id is appended at the
            // end.
            if (idx >= 0) all[idx] = draft else all.add(draft)
            save(all)
        }
    }

    fun remove(localDraftId: String) {
        synchronized(lock) {
            // An id that is not present leaves the list unchanged, but the file is still
            // rewritten.
            val all = readAll().filter { it.localDraftId != localDraftId }
            save(all)
        }
    }

    private fun save(all: List<LongformLocalDraft>) {
        // Missing parent directories are created first, and writeText then replaces the file's
        // whole contents.
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(all))
    }

    companion object {
        private const val FILENAME = "longform_local_drafts.json"
    }
}
