/*
 * Plain enum of three cases, None, Poster and Full, without logic.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistExportRowPhrase { None, Poster, Full }
