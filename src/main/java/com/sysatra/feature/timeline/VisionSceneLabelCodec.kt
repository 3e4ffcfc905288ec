/*
 * Drops labels with confidence below 0.25 and encodes the rest through VisionTopLabelsDecoder,
 * returning null instead of an empty array.
 */
package com.sysatra.feature.timeline

/** 将置信度达到阈值的视觉场景标签编码为 JSON（见 [VisionTopLabelsDecoder]）；无可用标签时返回 null。 */
object VisionSceneLabelCodec {
    private const val minConfidence = 0.25

    fun encode(labels: List<VisionSceneLabel>): String? {
        val filtered = labels.filter { it.confidence >= minConfidence }
        if (filtered.isEmpty()) return null
        return VisionTopLabelsDecoder.encode(filtered)
    }
}
