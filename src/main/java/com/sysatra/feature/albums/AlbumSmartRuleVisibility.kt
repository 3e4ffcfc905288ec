/*
 * Decides which album-detail entries to show, based on contribution rights and ownership. The
 * resolve variants accept a null album and return false for it.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.effectiveCanContribute
import com.sysatra.core.model.canAddPhotos

/** 「我的分类」入口仅对可贡献者展示。 */
object AlbumSmartRuleVisibility {
    /**
     * Ownership alone is enough here, even when canContribute is false.
     */
    fun showsAddPhotosEntry(album: AlbumDto, canContribute: Boolean): Boolean =
        album.isOwnedByMe == true || canContribute

    /** 导入智能精选：仅可贡献者，且已有该相册规则时展示。 */
    fun showsSmartImportEntry(canContribute: Boolean, hasOwnRule: Boolean): Boolean =
        canContribute && hasOwnRule

    fun showsMySmartRuleEntry(canContribute: Boolean): Boolean = canContribute

    /** 只看 effectiveCanContribute，不以 album.isOwnedByMe 兜底。 */
    fun resolveShowsMySmartRuleEntry(album: AlbumDto?): Boolean =
        album?.let { showsMySmartRuleEntry(it.effectiveCanContribute()) } ?: false

    fun resolveShowsAddPhotosEntry(album: AlbumDto?): Boolean =
        album?.let { it.canAddPhotos() } ?: false

    /**
     * Only the exact string "smart" matches this check.
     */
    fun albumHasLegacySmartReadPath(album: AlbumDto): Boolean = album.type == "smart"
}
