/*
 * Lists two draft genres and derives behavior flags from them. Each flag is true for exactly one
 * genre, so LONGFORM and MEMOIR never share a flag.
 */
package com.sysatra.feature.socialpublish.domain

import com.sysatra.feature.socialpublish.R

/**
 * 草稿体裁。决定是否镜像本地图组、是否允许调整图文风格等。
 */
enum class ArticleDraftGenre {
    /**
     * A new entry needs a displayNameRes branch, and every flag is false for it.
     */
    LONGFORM,
    MEMOIR;

    /** 体裁显示名资源。 */
    val displayNameRes: Int
        get() = when (this) {
            LONGFORM -> R.string.publish_history_longform_badge
            MEMOIR -> R.string.draft_preview_genre_memoir
        }

    /** 仅长文可调图文风格。 */
    val allowsArticleStyleEditing: Boolean get() = this == LONGFORM

    /** 仅长文在换图时清空长文预览。 */
    val clearsLongformPreviewOnPhotoChange: Boolean get() = this == LONGFORM

    /** 仅回忆录在本地草稿记录中镜像图组。 */
    val mirrorsPhotoSetInLocalDraftRecord: Boolean get() = this == MEMOIR
}
