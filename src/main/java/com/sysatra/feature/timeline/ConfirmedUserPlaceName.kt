/*
 * Looks up a media item's place name from its newest binding, returning null when no binding
 * matches, the place is missing from the map, or its name is blank.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.SessionAssetPlaceEntity
import com.sysatra.core.database.UserPlaceEntity

/**
 * 指定 mediaId のバインディングのうち最も新しいものからユーザースポットを引き、表示用スポット名を返す。
 */
object ConfirmedUserPlaceName {
    fun displayName(
        mediaId: Long,
        bindings: List<SessionAssetPlaceEntity>,
        placesById: Map<String, UserPlaceEntity>,
    ): String? {
        // assetRef is compared as text, so mediaId 42 matches only "42", and a tie on
        // createdAtMillis keeps the first binding.
        val userPlaceId = bindings.asSequence()
            .filter { it.assetRef == mediaId.toString() }
            .maxByOrNull { it.createdAtMillis }
            ?.userPlaceId ?: return null
        return placesById[userPlaceId]?.displayName?.trim()?.takeIf { it.isNotEmpty() }
    }
}
