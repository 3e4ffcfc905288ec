/*
 * Recovers image facts from the server for local photos, keyed by content hash. The ref-to-hash
 * map is inverted, and the distinct hashes are sent in fixed-size batches with the prompt version.
 * Each returned fact set is then saved under every local ref with that hash.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.PhotoVisionDigestCacheSpec
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 按 sha256 分批从服务端拉取图片事实，并写回本地按 mediaRef 的 VL 缓存。
 * 任一批失败即停止后续批次。
 */
@Singleton
class VisionFactsSyncService @Inject constructor(
    private val client: SocialCaptionClient,
    private val perRefCacheStore: PhotoVisionPerRefCacheStore,
) {
    suspend fun recoverFromServer(
        sha256sByRef: Map<String, String>,
        modDates: Map<String, Long>,
        bucket: String,
        token: String,
    ) {
        // Without refs or a non-blank token, it returns before sending any request.
        if (sha256sByRef.isEmpty() || token.isBlank()) return
        // sha256 -> 同内容的本地 mediaRef（多个本地图片同 sha256 时全部回填）
        val refsBySha256 = mutableMapOf<String, MutableList<String>>()
        // Inverting the map means duplicate content is requested only once: refs a and b that
        // share hash h give h -> [a, b], so one hit writes two cache entries.
        for ((ref, sha256) in sha256sByRef) {
            refsBySha256.getOrPut(sha256) { mutableListOf() }.add(ref)
        }
        val sha256s = refsBySha256.keys.toList()
        // With a chunk size of 500, 1,200 distinct hashes go out as requests of 500, 500 and 200.
        for (chunk in sha256s.chunked(FACT_RECOVER_CHUNK_SIZE)) {
            runCatching {
                val response = client.recoverVisionFacts(
                    VisionFactsRecoverRequest(chunk, PhotoVisionDigestCacheSpec.VISION_PROMPT_VERSION),
                    token,
                )
                for (hit in response.items) {
                    // A hit with no facts, or with a hash that was not requested, is skipped
                    // rather than written.
                    val facts = hit.facts ?: continue
                    val refs = refsBySha256[hit.imageSha256] ?: continue
                    for (ref in refs) {
                        // A ref with no entry in modDates is saved with modification date 0.
                        val modDate = modDates[ref] ?: 0L
                        perRefCacheStore.save(facts, ref, modDate, bucket, hit.imageSha256)
                    }
                }
                Log.i(TAG, "vision facts recovered found=${response.items.size} missing=${response.missing.size}")
            }.onFailure { error ->
                Log.e(TAG, "vision facts recover failed: $error")
                // This return exits recoverFromServer itself, so entries saved from earlier
                // batches stay written and no later batch is sent.
                return
            }
        }
    }

    companion object {
        private const val TAG = "vision.facts.sync"
        private const val FACT_RECOVER_CHUNK_SIZE = 500
        private const val RECOVER_VL_NOTES_LIMIT = 5
    }
}
