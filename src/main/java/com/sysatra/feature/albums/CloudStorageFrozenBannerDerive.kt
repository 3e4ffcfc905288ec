/*
 * Decides whether the frozen-storage banner shows: only when visibility is non-null and shared
 * with others, and the storage state parses from its wire form and asks for the banner.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.model.CloudStorageState

object CloudStorageFrozenBannerDerive {
    fun showsBanner(
        visibility: String?,
        shareStorageState: String?,
    ): Boolean {
        if (visibility == null) return false
        if (!AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility)) return false
        val st = CloudStorageState.fromWire(shareStorageState) ?: return false
        return st.showsFrozenBanner()
    }
}
