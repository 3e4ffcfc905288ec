package com.sysatra.feature.wishlist

/** Whether a place's card is closed or opened up. */
internal enum class DiscoverReveal { Closed, Open }
