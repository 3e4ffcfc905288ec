/*
 * Records how one delivery to a platform was carried out: the mechanism used, whether caption text
 * reached the clipboard, and which assets went out or were left over.
 */
package com.sysatra.feature.socialpublish.delivery

import com.sysatra.feature.socialpublish.domain.SocialPlatform

data class SocialDeliverOutcome(
    val platform: SocialPlatform,
    val mechanism: Mechanism,
    val captionCopied: Boolean,
    val deliverCaption: SocialDeliverCaption? = null,
    val pendingAlbumRelativePath: String? = null,
    val deliveredAssetLocalIds: List<String> = emptyList(),
    val skippedSourceLocalIds: List<String> = emptyList(),
) {
    enum class Mechanism {
        PENDING_SYSTEM_ALBUM,
        PLATFORM_OPEN_SDK,
        SYSTEM_SHARE_SHEET,
    }
}
