/*
 * Chooses up to a limit of face candidates to show for a person, favouring high quality and visual
 * variety. The pick method reduces the input to one best face per photo ranked by quality, then
 * removes near-duplicate embeddings. If the result is too long, it samples it at even steps; if it
 * is too short, it tops it up from the per-photo list. No state is kept between calls.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.NormalizedFaceBox
import com.sysatra.ml.mobilefacenet.FaceEmbeddingMath

internal object PeopleDiverseRepresentatives {
    const val LIMIT = 6

    const val COLLAPSE_COSINE = 0.92f
    const val MIN_QUALITY = 0.15f

    data class Candidate(
        val mediaId: Long,
        val qualityScore: Float,
        val boundingBox: NormalizedFaceBox?,
        val embedding: FloatArray?,
    )

    fun pick(faces: List<Candidate>, limit: Int = LIMIT): List<Candidate> {
        if (faces.isEmpty() || limit <= 0) return emptyList()
        val onePerPhoto = oneFacePerPhoto(faces)
        val distinct = distinctRepresentatives(onePerPhoto)
        if (distinct.isEmpty()) return emptyList()
        if (distinct.size > limit) {
            // Take evenly spaced entries across the quality-ranked list.
            val step = (distinct.size / limit).coerceAtLeast(1)
            val stratified = ArrayList<Candidate>(limit)
            var i = 0
            while (stratified.size < limit && i < distinct.size) {
                stratified.add(distinct[i])
                i += step
            }
            return stratified
        }
        if (distinct.size >= limit) return distinct.take(limit)
        /**
         * Faces dropped as near-duplicates or below the quality bar come back here in quality
         * order, and the keys stop a kept face from being added twice.
         */
        val usedMembers = distinct.map { memberKey(it) }.toMutableSet()
        val out = distinct.toMutableList()
        for (candidate in onePerPhoto) {
            if (out.size >= limit) break
            if (usedMembers.add(memberKey(candidate))) out.add(candidate)
        }
        return out
    }

    /** Best-quality face per photo, sorted by quality descending, then by media id. */
    private fun oneFacePerPhoto(faces: List<Candidate>): List<Candidate> =
        faces
            .groupBy { it.mediaId }
            .map { (_, rows) -> rows.maxBy { it.qualityScore } }
            .sortedWith(compareByDescending<Candidate> { it.qualityScore }.thenBy { it.mediaId })

    /**
     * Drops faces whose embeddings nearly match an already kept one; uses all faces
     * when fewer than two pass the quality threshold.
     */
    private fun distinctRepresentatives(onePerPhoto: List<Candidate>): List<Candidate> {
        // The bar is inclusive, so a score of exactly MIN_QUALITY passes.
        val quality = onePerPhoto.filter { it.qualityScore >= MIN_QUALITY }
        val source = if (quality.size >= 2) quality else onePerPhoto

        val out = ArrayList<Candidate>()
        val embeddings = ArrayList<FloatArray>()
        for (candidate in source) {
            val embedding = candidate.embedding
            // A face without an embedding cannot be compared, so it is always kept and never
            // blocks later faces.
            if (embedding == null) {
                out.add(candidate)
                continue
            }
            val duplicate = embeddings.any { other ->
                other.size == embedding.size &&
                    FaceEmbeddingMath.cosineSimilarity(other, embedding) > COLLAPSE_COSINE
            }
            if (duplicate) continue
            out.add(candidate)
            embeddings.add(embedding)
        }
        return out
    }

    private fun memberKey(face: Candidate): String {
        // Coordinates are scaled to thousandths and truncated, so a left of 0.1234 becomes 123,
        // and the key is just the media id when there is no box.
        val box = face.boundingBox ?: return face.mediaId.toString()
        return listOf(
            face.mediaId,
            (box.left * 1000f).toInt(),
            (box.top * 1000f).toInt(),
            (box.right * 1000f).toInt(),
            (box.bottom * 1000f).toInt(),
        ).joinToString("|")
    }
}
