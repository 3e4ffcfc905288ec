package com.sysatra.feature.socialpublish.domain

/**
 * 一次文案生成的结果包。
 */
data class CaptionV2GenerationPack(
    val generationId: String,
    val titles: List<String>,
    val bodies: List<CaptionBodyVariantV2>,
    val hashtags: List<String>,
    val flaggedTerms: List<String>,
    /** 生成响应内的剩余额度。 */
    val creditsRemaining: Int,
    val creditsMonthlyAvailable: Int = 0,
    val quotes: List<CaptionQuoteMatch> = emptyList(),
    val batchContext: PhotoBatchCaptionContext,
    /** 已上传用于 VL 分析的资源引用。 */
    val uploadedVLRefs: Set<String> = emptySet(),
    /** 生成时所用 [SocialCaptionGenerationOptions] 的快照。 */
    val optionsSnapshot: SocialCaptionGenerationOptions = SocialCaptionGenerationOptions(),
    /**
     * 本次实际生成/重写文案时使用的场景。
     */
    val effectiveArchetype: SocialCaptionArchetype = SocialCaptionArchetype.NATURAL_POST,
    /** 生成本包文案时的平台。 */
    val generatedAtPlatform: SocialPlatform = SocialPlatform.XIAOHONGSHU,
)
