/*
 * String constants for the album type values event, user and rolling.
 */
package com.sysatra.core.model

object AlbumServerTypes {
    const val EVENT = "event"
    const val USER = "user"
    const val ROLLING = "rolling"
}
