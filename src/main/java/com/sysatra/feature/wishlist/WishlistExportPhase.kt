/*
 * Stages of the export preview: loading, ready to show, or failed.
 */
package com.sysatra.feature.wishlist

enum class WishlistExportPhase {
    Loading,
    Ready,
    Failed,
}
