/*
 * Two kinds a drafted wishlist stop can carry: Footprint or Suggested.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistAiDraftStopKind { Footprint, Suggested }
