package com.sysatra.feature.wishlist.domain

/** The AI draft of a wishlist: a title, an intro and its stops; empty until one is generated. */
data class WishlistAiDraft(
    val title: String = "",
    val intro: String = "",
    val stops: List<WishlistAiDraftStop> = emptyList(),
)
