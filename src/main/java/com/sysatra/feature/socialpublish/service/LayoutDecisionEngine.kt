/*
 * Chooses a layout template for each platform, then orders the images for that template and uses
 * the first one as the cover. The grid template hands ordering to MomentsGridOrderEngine and maps
 * the returned refs back to inputs. The cover-plus-body and album templates sort by aesthetic
 * score, and cover-plus-body also moves the best-scoring portrait to the front. Empty input gives
 * an empty order and a null cover.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.AspectClass
import com.sysatra.feature.socialpublish.domain.LayoutDecisionInput
import com.sysatra.feature.socialpublish.domain.ResolvedLayout
import com.sysatra.feature.socialpublish.domain.SocialLayoutTemplate
import com.sysatra.feature.socialpublish.domain.SocialPlatform

object LayoutDecisionEngine {
    fun resolve(platform: SocialPlatform, inputs: List<LayoutDecisionInput>): ResolvedLayout {
        val template = templateFor(platform)
        val orderedInputs = when (template) {
            SocialLayoutTemplate.MOMENTS_GRID -> {
                // Refs that match no input are dropped by mapNotNull; if two inputs share a ref,
                // associateBy keeps the last one.
                val orderedRefs = MomentsGridOrderEngine.orderedRefs(inputs)
                val byRef = inputs.associateBy { it.ref }
                orderedRefs.mapNotNull { byRef[it] }
            }

            SocialLayoutTemplate.XHS_COVER_PLUS_BODY,
            SocialLayoutTemplate.DOUYIN_IMAGE_ALBUM -> {
                // sortedByDescending is stable, so images with equal scores keep their input
                // order.
                val sorted = inputs.sortedByDescending { it.features.aestheticScore }.toMutableList()
                if (template == SocialLayoutTemplate.XHS_COVER_PLUS_BODY) {
                    // Only an index above 0 moves an image: -1 means there is no portrait, and 0
                    // means the top image is already a portrait. For scores 0.9 landscape, 0.7
                    // portrait, 0.5 portrait, the result is 0.7, 0.9, 0.5.
                    val portraitIndex = sorted.indexOfFirst { it.features.aspect == AspectClass.PORTRAIT }
                    if (portraitIndex > 0) {
                        val moving = sorted.removeAt(portraitIndex)
                        sorted.add(0, moving)
                    }
                }
                sorted
            }
        }
        return ResolvedLayout(
            template = template,
            orderedRefs = orderedInputs.map { it.ref },
            coverRef = orderedInputs.firstOrNull()?.ref
        )
    }

    /**
     * An exhaustive when over the enum, so adding a platform value will not compile until it is
     * mapped here.
     */
    fun templateFor(platform: SocialPlatform): SocialLayoutTemplate = when (platform) {
        SocialPlatform.XIAOHONGSHU -> SocialLayoutTemplate.XHS_COVER_PLUS_BODY
        SocialPlatform.WECHAT_MOMENTS,
        SocialPlatform.DIANPING,
        SocialPlatform.INSTAGRAM -> SocialLayoutTemplate.MOMENTS_GRID
        SocialPlatform.DOUYIN -> SocialLayoutTemplate.DOUYIN_IMAGE_ALBUM
    }
}
