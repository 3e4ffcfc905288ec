/*
 * String keys that name the two album types, user and smart.
 */
package com.sysatra.feature.albums

internal object AlbumDetailAlbumTypes {
    const val USER = "user"
    const val SMART = "smart"
}
