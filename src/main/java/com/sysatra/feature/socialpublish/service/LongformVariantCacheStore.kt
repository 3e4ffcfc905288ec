/*
 * Stores one JSON snapshot per draft token in SharedPreferences, holding that draft's generated
 * variants, image pool, selected variant and a generation batch count. save starts a fresh first
 * batch, appendVariants labels new variants as the next batch and adds them after the cached ones,
 * and updateSelection rewrites the snapshot with a new selection. All three end in persist, which
 * rereads the stored snapshot and never lets the batch count fall below what is stored or what the
 * variant labels and count imply.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import com.sysatra.feature.socialpublish.domain.ArticleBlock
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Caches the longform generate variants of each draft in SharedPreferences.
 */
@Singleton
class LongformVariantCacheStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * One private preferences file holds every draft, each under its own prefixed key.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Unknown JSON keys are skipped on decode rather than making load return null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun save(
        draft: ArticleDraftResponse,
        variants: List<LongformGenerateVariant>,
        selectedVariantId: String?,
    ): List<LongformGenerateVariant> {
        // Every variant gets a fresh id and a first-batch letter label.
        val labeled = labelNewVariants(variants, batch = 1)
        // persist keeps a stored list that is longer than the given one, so removing the old
        // snapshot first makes this list replace it.
        clear(draft.token)
        persist(draft, labeled, selectedVariantId, generationBatchCount = 1)
        return labeled
    }

    fun updateSelection(
        draft: ArticleDraftResponse,
        variants: List<LongformGenerateVariant>,
        selectedVariantId: String?,
    ) {
        val existing = load(draft.token)
        // The stored count and the count implied by the given variants are compared, and the
        // result is at least 1.
        val batchCount = maxOf(
            1,
            maxOf(
                existing?.effectiveGenerationBatchCount ?: 0,
                inferredGenerationBatchCount(variants),
            ),
        )
        persist(draft, variants, selectedVariantId, generationBatchCount = batchCount)
    }

    fun appendVariants(
        draft: ArticleDraftResponse,
        newVariants: List<LongformGenerateVariant>,
        selectedVariantId: String? = null,
    ): List<LongformGenerateVariant> {
        val prior = load(draft.token)
        val priorVariants = prior?.generateVariants.orEmpty()
        // With no usable snapshot, the new variants become batch 1 through save.
        if (priorVariants.isEmpty() || prior == null) {
            return save(draft, newVariants, selectedVariantId)
        }
        // For example, a stored count of 2 and prior labels reaching batch 2 give batch 3 here.
        val nextBatch = nextGenerationBatchCount(prior.generationBatchCount, priorVariants)
        val labeled = labelNewVariants(newVariants, batch = nextBatch)
        val merged = priorVariants + labeled
        persist(draft, merged, selectedVariantId, generationBatchCount = nextBatch)
        return merged
    }

    /**
     * Returns null for a blank token, a missing key, or JSON that fails to decode.
     */
    fun load(draftToken: String): Snapshot? {
        val normalized = draftToken.trim()
        if (normalized.isEmpty()) return null
        val raw = prefs.getString(key(normalized), null) ?: return null
        return runCatching { json.decodeFromString(Snapshot.serializer(), raw) }.getOrNull()
    }

    fun clear(draftToken: String) {
        val normalized = draftToken.trim()
        if (normalized.isEmpty()) return
        prefs.edit().remove(key(normalized)).apply()
    }

    private fun persist(
        draft: ArticleDraftResponse,
        variants: List<LongformGenerateVariant>,
        selectedVariantId: String?,
        generationBatchCount: Int,
    ) {
        // The snapshot is read again here so the stored list and batch count feed into the values
        // written below.
        val existing = load(draft.token)
        // Keep the cached list when it holds more variants than the given one.
        val effectiveVariants = when {
            existing != null && existing.variants.size > variants.size -> existing.generateVariants
            else -> variants
        }
        // For example, with 7 variants, no batch numbers in their labels and a stored count of 2,
        // the size gives 3, so 3 is written.
        val resolvedBatchCount = maxOf(
            generationBatchCount,
            maxOf(
                existing?.effectiveGenerationBatchCount ?: 0,
                inferredGenerationBatchCount(effectiveVariants),
            ),
        ).coerceAtLeast(1)
        val snapshot = Snapshot(
            draftToken = draft.token,
            draftRevision = draft.revision.toLong(),
            targetPreset = draft.targetPreset,
            variants = effectiveVariants.map { CachedVariant(it.id, it.label, it.title, it.blocks) },
            imagePool = draft.imagePool.map {
                CachedImageAsset(
                    assetId = it.assetId,
                    url = it.url,
                    width = it.width,
                    height = it.height,
                )
            },
            selectedVariantId = selectedVariantId,
            savedAt = System.currentTimeMillis(),
            generationBatchCount = resolvedBatchCount,
        )
        // commit writes synchronously, so the snapshot is on disk before the method returns.
        prefs.edit()
            .putString(key(draft.token), json.encodeToString(Snapshot.serializer(), snapshot))
            .commit()
    }

    @Serializable
    data class Snapshot(
        val draftToken: String,
        val draftRevision: Long,
        val targetPreset: String,
        val variants: List<CachedVariant>,
        val imagePool: List<CachedImageAsset>,
        val selectedVariantId: String? = null,
        val savedAt: Long,
        val generationBatchCount: Int? = null,
    ) {
        val generateVariants: List<LongformGenerateVariant>
            get() = variants.map { it.toGenerateVariant() }

        val effectiveGenerationBatchCount: Int
            get() {
                val inferred = inferredGenerationBatchCount(generateVariants)
                val stored = generationBatchCount ?: 0
                // A null or non-positive stored count falls back to the count inferred from the
                // variants.
                return if (stored > 0) maxOf(stored, inferred) else inferred
            }
    }

    @Serializable
    data class CachedVariant(
        val id: String,
        val label: String,
        val title: String,
        val blocks: List<ArticleBlock>,
    ) {
        fun toGenerateVariant(): LongformGenerateVariant =
            LongformGenerateVariant(
                id = id,
                label = label,
                title = title,
                blocks = blocks,
            )
    }

    @Serializable
    data class CachedImageAsset(
        val assetId: String,
        val url: String? = null,
        val width: Int = 0,
        val height: Int = 0,
    )

    companion object {
        private const val PREFS_NAME = "longform.draft.variants"
        private const val KEY_PREFIX = "longform.draft.variants."
        private val LETTERS = listOf("A", "B", "C", "D", "E", "F")

        fun labelNewVariants(
            variants: List<LongformGenerateVariant>,
            batch: Int,
        ): List<LongformGenerateVariant> =
            variants.mapIndexed { index, variant ->
                val letter = LETTERS.getOrNull(index) ?: "${index + 1}"
                val label =
                    if (batch <= 1) {
                        LongformArticleCopy.variantLabel(letter)
                    } else {
                        LongformArticleCopy.variantBatchLabel(batch, letter)
                    }
                // Each call gives every variant a new random id, so ids are not carried over from
                // the input.
                variant.copy(id = UUID.randomUUID().toString(), label = label)
            }

        fun inferredGenerationBatchCount(variants: List<LongformGenerateVariant>): Int {
            if (variants.isEmpty()) return 0
            val fromLabels = variants.maxOfOrNull { batchNumber(it.label) } ?: 0
            // Every three variants count as one batch, rounded up, so 4 variants give (4 + 2) / 3
            // = 2.
            val fromSize = maxOf(1, (variants.size + 2) / 3)
            // The larger of the label-based and size-based counts is used, so either one can raise
            // the result.
            return maxOf(fromLabels, fromSize)
        }

        fun nextGenerationBatchCount(
            storedBatchCount: Int?,
            prior: List<LongformGenerateVariant>,
        ): Int {
            // An empty prior list always starts again at batch 1.
            if (prior.isEmpty()) return 1
            val inferred = inferredGenerationBatchCount(prior)
            val stored = storedBatchCount ?: 0
            // The next batch is numbered above every batch known so far.
            val base = if (stored > 0) maxOf(stored, inferred) else inferred
            return base + 1
        }

        private fun batchNumber(label: String): Int {
            // A label the regex does not match, or a capture that does not parse as an Int, counts
            // as batch 1.
            val match = Regex("第(\\d+)轮").find(label) ?: return 1
            return match.groupValues.getOrNull(1)?.toIntOrNull() ?: 1
        }

        /**
         * Tokens are used exactly as passed, and callers trim them first in load and clear.
         */
        private fun key(token: String): String = KEY_PREFIX + token
    }
}
