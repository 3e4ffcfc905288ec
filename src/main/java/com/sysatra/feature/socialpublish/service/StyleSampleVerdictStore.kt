package com.sysatra.feature.socialpublish.service

import android.content.Context
import com.sysatra.feature.socialpublish.domain.StyleSampleScreenshotPlacement
import com.sysatra.feature.socialpublish.domain.StyleSampleVerdictCodec
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Persisted cache of OCR verdicts for style-bank references, keyed by ref.
 */
@Singleton
class StyleSampleVerdictStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val file = File(context.filesDir, FILE_NAME)
    private val mutex = Mutex()
    /**
     * Guarded by mutex: it is only touched inside withLock blocks, including the IO-dispatched
     * write in save.
     */
    private val items = LinkedHashMap<String, StyleSampleScreenshotPlacement>()
    private var loaded = false

    /** The cached verdicts for [refs] (only refs with a cached verdict appear). */
    suspend fun verdicts(refs: List<String>): Map<String, StyleSampleScreenshotPlacement> = mutex.withLock {
        loadIfNeeded()
        refs.mapNotNull { ref -> items[ref]?.let { ref to it } }.toMap()
    }

    /** Records one verdict and flushes the cache, merged with what is currently on disk. */
    suspend fun save(placement: StyleSampleScreenshotPlacement, ref: String) = mutex.withLock {
        loadIfNeeded()
        // Keep the stronger of the known and the new verdict, so a placement is never weakened.
        items[ref] = StyleSampleVerdictCodec.stronger(items[ref], placement)
        // Copied before the IO switch so the merge starts from a fixed map. The mutex stays held
        // across the suspension, so no other call interleaves.
        val snapshot = items.toMap()
        withContext(Dispatchers.IO) {
            // Merge with the current on-disk verdicts, keeping the stronger verdict per key.
            val data = if (file.exists()) file.readText() else ""
            val onDisk = StyleSampleVerdictCodec.decode(data, 1)
            val merged = snapshot.toMutableMap()
            for ((ref, p) in onDisk) merged[ref] = StyleSampleVerdictCodec.stronger(merged[ref], p)
            // Adopt the merged result in memory, so verdicts another writer left on disk show up
            // in later verdicts() calls without a reload.
            items.clear(); items.putAll(merged)
            val json = StyleSampleVerdictCodec.encode(1, merged)
            // Atomic replace (temp + rename) so a crash mid-write never half-writes the file.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json)
            if (!tmp.renameTo(file)) { file.writeText(json); tmp.delete() }
        }
    }

    /**
     * Callers must hold mutex. Both public methods call this inside withLock, which keeps the
     * loaded check race-free.
     */
    private suspend fun loadIfNeeded() {
        if (loaded) return
        val raw = withContext(Dispatchers.IO) { if (file.exists()) file.readText() else "" }
        items.clear()
        items.putAll(StyleSampleVerdictCodec.decode(raw, 1))
        // Set only after a successful read, so a failed read is retried on the next call.
        loaded = true
    }

    private companion object { const val FILE_NAME = "style_sample_verdict_cache.json" }
}
