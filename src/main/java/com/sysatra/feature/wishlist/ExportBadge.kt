package com.sysatra.feature.wishlist

/** Transient export-button feedback. */
internal enum class ExportBadge { None, Empty, Check }
