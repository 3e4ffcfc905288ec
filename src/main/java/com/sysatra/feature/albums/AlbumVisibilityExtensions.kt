/*
 * Both overloads treat only the exact values "friends" and "family" as shared; the match is
 * case-sensitive.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

fun AlbumDto.isSharedWithOthers(): Boolean =
    visibility == AlbumVisibilityLabels.FRIENDS || visibility == AlbumVisibilityLabels.FAMILY

fun String.isSharedWithOthers(): Boolean =
    this == AlbumVisibilityLabels.FRIENDS || this == AlbumVisibilityLabels.FAMILY
