/*
 * Backfills smart-album rules for the current user. For each smart album with no stored rule, it
 * parses the stored description, or the album title when there is none, against the visible
 * people's display names. It then saves the parsed rule together with that raw text. Albums that
 * fail to parse are skipped and are tried again on the next call.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.model.AlbumDto

/** Parses and stores rules for smart albums that have no stored rule yet. */
object SmartAlbumMetaMigration {
    suspend fun migrateMissingRules(
        albums: List<AlbumDto>,
        currentUserId: String?,
        localMetaStore: AlbumLocalMetaStore,
        database: SysaTraDatabase,
    ) {
        // Rules are stored per user, so nothing happens without a non-blank user id.
        if (currentUserId == null || currentUserId.isBlank()) return
        val smartAlbums = albums.filter { it.type == "smart" }
        if (smartAlbums.isEmpty()) return
        val people = database.personClusterDao().getVisible()
        val nameCandidates = people.mapNotNull { PersonDisplayName.effective(it.displayName) }
        for (album in smartAlbums) {
            if (localMetaStore.ruleFor(currentUserId, album.id) != null) continue
            val description = localMetaStore.descriptionFor(currentUserId, album.id)
                ?: album.title
            val parsed = SmartAlbumRuleParser.parse(description, namedPersonDisplayNames = nameCandidates) ?: continue
            localMetaStore.save(
                userId = currentUserId,
                albumId = album.id,
                descriptionRaw = description,
                rule = parsed.rule,
            )
        }
    }
}
