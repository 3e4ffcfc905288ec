/*
 * The three failure kinds an AI draft attempt can end with.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistAiDraftFailure { NoAnchors, NoCandidates, Failed }
