package com.sysatra.ml.mobileclip

/**
 * 图片向量模型规范
 */
object ClipEmbeddingModel {
    /** 模型版本标识 */
    const val MODEL_VERSION = "cnclip_vitl_v1"

    /** 输入图像大小（正方形）。 */
    const val IMAGE_SIDE_PX: Int = 224

    /** 文本上下文中的最大 token 数。 */
    const val TEXT_CONTEXT_LENGTH: Int = 52

    /** 文本/图像嵌入投影后的维度。 */
    const val DIMENSION: Int = 768

    /** MobileCLIP-S0 视觉塔的投影维度（旧版模型）。 */
    const val LEGACY_MOBILECLIP_S0_DIMENSION: Int = 512

    /** float32 向量 blob 的字节大小（768 × float32）。 */
    const val FLOAT32_BYTE_COUNT: Int = DIMENSION * Float.SIZE_BYTES

    /** float16 向量 blob 的字节大小。 */
    const val FLOAT16_BYTE_COUNT: Int = DIMENSION * 2

    /** MobileCLIP-S0 视觉塔的 Float32 blob 字节大小（旧版模型）。 */
    const val LEGACY_MOBILECLIP_S0_FLOAT32_BYTE_COUNT: Int =
        LEGACY_MOBILECLIP_S0_DIMENSION * Float.SIZE_BYTES
}
