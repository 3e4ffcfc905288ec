/*
 * Pairs each album photo list visibility option with the string sent on the wire, "visible" or
 * "all".
 */
package com.sysatra.core.model

enum class AlbumPhotoListVisibility(val wireValue: String) {
    Visible("visible"),
    All("all"),
}
