package com.sysatra.feature.wishlist.domain

/**
 * 考察结果的档次。
 */
internal enum class WishlistPhotoEvidenceTier {
    /** 住宿类地点 */
    Lodging,
    /** 普通地点 */
    Place,
    /** 不参与考察 */
    Excluded
}
