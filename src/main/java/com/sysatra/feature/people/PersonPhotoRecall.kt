package com.sysatra.feature.people

import com.sysatra.ml.mobilefacenet.FaceEmbeddingMath

/**
 * People 库"添加文件"候选召回（纯函数，可单测）。
 *
 * 给定已命名人脸代表集合 A、未命名人脸集合 B，计算每张未命名人脸与该人物的相似度作为排序分数：
 *   - score = 该人脸与各代表 cos 相似度的 top-3 均值
 *   - 高度匹配（auto-select）：score >= HIGH_CONFIDENCE
 *   - 待 review：REVIEW <= score < HIGH_CONFIDENCE
 *   - score < REVIEW：丢弃
 */
object PersonPhotoRecall {
    /** 高贴合：自动选中 */
    const val HIGH_CONFIDENCE = 0.65f

    /** 待 review：列入候选但不预选 */
    const val REVIEW = 0.55f

    /** 单个人物候选上限 */
    const val MAX_CANDIDATES = 60

    /** 用于 recall 的代表人脸 embedding 张数上限 */
    const val MAX_REPRESENTATIVES = 8

    data class FaceInput(
        val mediaId: Long,
        val clusterId: String,
        val embedding: FloatArray,
        val bboxLeft: Float,
        val bboxTop: Float,
        val qualityScore: Float = 0f
    )

    data class ScoredFace(
        val mediaId: Long,
        val clusterId: String,
        val score: Float,
        val highConfidence: Boolean,
        val bboxLeft: Float,
        val bboxTop: Float
    ) {
        /**
         * Truncating bbox*1000 lets nearby boxes share an id: left 0.1234 and 0.1239 both give
         * 123. Unlike faceKey, this id includes clusterId.
         */
        val id: String
            get() = candidateId(mediaId, clusterId, bboxLeft, bboxTop)
    }

    /** 候选的稳定 id：(mediaId, clusterId, bboxLeft*1000, bboxTop*1000) */
    fun candidateId(mediaId: Long, clusterId: String, bboxLeft: Float, bboxTop: Float): String =
        "${mediaId}|${clusterId}|${(bboxLeft * 1000f).toInt()}|${(bboxTop * 1000f).toInt()}"

    /** 单张人脸的稳定 key：(mediaId, bboxLeft*1000, bboxTop*1000)，用于排重 */
    fun faceKey(mediaId: Long, bboxLeft: Float, bboxTop: Float): String =
        "${mediaId}|${(bboxLeft * 1000f).toInt()}|${(bboxTop * 1000f).toInt()}"

    /**
     * 从已命名人脸中选出代表集合 A：按 quality desc 排，取前 MAX_REPRESENTATIVES 张的 embedding 列表。
     */
    fun representatives(faces: List<FaceInput>): List<FloatArray> {
        if (faces.isEmpty()) return emptyList()
        // The sort is stable, so faces with equal quality keep their input order.
        return faces
            .sortedByDescending { it.qualityScore }
            .take(MAX_REPRESENTATIVES)
            .map { it.embedding }
    }

    /**
     * candidate vs representatives 的 multi-rep top-3 mean。
     * 维度不一致的代表跳过；没有可比较的代表时返回 -1。
     */
    fun similarity(candidate: FloatArray, representatives: List<FloatArray>): Float {
        if (representatives.isEmpty()) return -1f
        val sims = representatives.mapNotNull { r ->
            if (r.size != candidate.size) null
            else FaceEmbeddingMath.cosineSimilarity(candidate, r)
        }
        // -1 is below REVIEW, so recall drops faces that have no comparable representative.
        if (sims.isEmpty()) return -1f
        val topCount = minOf(3, sims.size)
        // This divides by topCount, not 3. For example, sims 0.9, 0.7, 0.6, 0.2 give
        // (0.9+0.7+0.6)/3 ≈ 0.733, and a single sim of 0.6 gives 0.6.
        return sims.sortedDescending().take(topCount).sum() / topCount
    }

    /**
     * 主入口：计算 unnamedFaces 中应该召回到该 person 的候选。
     * - 过滤 score < REVIEW
     * - 同一人脸 key 只保留分数最高者
     * - 按 score desc 排序，截断 MAX_CANDIDATES
     */
    fun recall(
        representatives: List<FloatArray>,
        unnamedFaces: List<FaceInput>
    ): List<ScoredFace> {
        // With no representatives every score would be -1, so the loop is skipped.
        if (representatives.isEmpty()) return emptyList()
        val candidatesByMedia = LinkedHashMap<String, ScoredFace>()
        for (face in unnamedFaces) {
            val score = similarity(face.embedding, representatives)
            if (score < REVIEW) continue
            val scored = ScoredFace(
                mediaId = face.mediaId,
                clusterId = face.clusterId,
                score = score,
                highConfidence = score >= HIGH_CONFIDENCE,
                bboxLeft = face.bboxLeft,
                bboxTop = face.bboxTop
            )
            // The key omits clusterId, so a face seen in several clusters yields one candidate.
            // The strict > means a tie keeps the first one seen.
            val existing = candidatesByMedia[faceKey(face.mediaId, face.bboxLeft, face.bboxTop)]
            // 同一人脸 key 取分数高的
            if (existing == null || scored.score > existing.score) {
                candidatesByMedia[faceKey(face.mediaId, face.bboxLeft, face.bboxTop)] = scored
            }
        }
        // The sort is stable, so equal scores keep the order in which their keys were first
        // inserted.
        return candidatesByMedia.values
            .sortedByDescending { it.score }
            .take(MAX_CANDIDATES)
    }
}
