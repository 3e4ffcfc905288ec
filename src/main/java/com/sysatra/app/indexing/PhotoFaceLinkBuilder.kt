/*
 * Turns a detected face into a stored photo-to-cluster link, with the bounding box normalised to
 * fractions of the image size and the embedding encoded to bytes. collapseSameClusterLinks then
 * keeps only the highest qualityScore link for each mediaId and clusterId pair.
 */
package com.sysatra.app.indexing

import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.ml.mobilefacenet.FaceEmbeddingCodec

internal object PhotoFaceLinkBuilder {
    fun build(
        mediaId: Long,
        clusterId: String,
        face: DetectedFace,
        imageWidth: Float,
        imageHeight: Float,
    ): PhotoFaceEntity {
        // Clamping to 1 prevents division by zero. A box left edge of 200 on an 800-wide image
        // becomes 0.25.
        val width = imageWidth.coerceAtLeast(1f)
        val height = imageHeight.coerceAtLeast(1f)
        val box = face.boundingBox
        return PhotoFaceEntity(
            mediaId = mediaId,
            clusterId = clusterId,
            bboxLeft = box.left / width,
            bboxTop = box.top / height,
            bboxRight = box.right / width,
            bboxBottom = box.bottom / height,
            qualityScore = face.qualityScore,
            embedding = FaceEmbeddingCodec.toBytes(face.embedding),
        )
    }

    /**
     * Keeps one strongest link per [mediaId] + [clusterId]
     * when multiple detected faces resolve to the same local cluster.
     */
    fun collapseSameClusterLinks(links: List<PhotoFaceEntity>): List<PhotoFaceEntity> =
        links.groupBy { link -> link.mediaId to link.clusterId }
            .map { (_, grouped) -> grouped.maxBy { it.qualityScore } }
}
