/*
 * Enumerates the three image layouts a social draft can use.
 */
package com.sysatra.feature.socialpublish.domain

enum class SocialLayoutTemplate {
    MOMENTS_GRID,
    XHS_COVER_PLUS_BODY,
    DOUYIN_IMAGE_ALBUM,
}
