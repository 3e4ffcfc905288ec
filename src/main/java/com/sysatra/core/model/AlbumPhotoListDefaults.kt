/*
 * Holds the page size for album photo lists, fixed at 60.
 */
package com.sysatra.core.model

object AlbumPhotoListDefaults {
    const val PAGE_LIMIT = 60
}
