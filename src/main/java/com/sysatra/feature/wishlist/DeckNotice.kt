package com.sysatra.feature.wishlist

/** A short notice [text] bound to the photo it was emitted for. */
internal data class DeckNotice(val photoId: String, val text: String)
