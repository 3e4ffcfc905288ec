/*
 * Loads and saves the timeline's chip selection and video sort order in the timeline filter
 * DataStore. load reads one snapshot and picks the chip value by precedence. It uses the V2 key as
 * stored, or else the V1 key mapped through migrateV1ChipSelectionRaw, or else the older scope and
 * subfilter keys mapped through migrateLegacyChipRaw. Migration happens only in memory on each
 * read. Nothing is rewritten until saveChipSelection stores a V2 value, after which the older keys
 * stop being consulted.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class TimelineFilterPreferencesStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val dataStore = context.timelineFilterDataStore

    private val libraryScopeKey = stringPreferencesKey("timeline_library_scope")
    private val photoSubfilterKey = stringPreferencesKey("timeline_photo_subfilter")
    private val foldedSubfilterKey = stringPreferencesKey("timeline_folded_subfilter")
    private val chipSelectionKey = stringPreferencesKey("timeline_chip_selection")
    private val chipSelectionV2Key = stringPreferencesKey("timeline_chip_selection_v2")
    private val videoSortOrderKey = stringPreferencesKey("timeline_video_sort_order")

    suspend fun load(): TimelineFilterPrefs {
        val prefs = dataStore.data.first()
        // A missing sort order defaults to "takenAtDesc"; a stored value is returned without any
        // validation.
        val videoSortOrder = prefs[videoSortOrderKey] ?: "takenAtDesc"

        val v2Raw = prefs[chipSelectionV2Key]
        // A V2 value takes priority even when V1 or legacy keys are still present.
        if (v2Raw != null) {
            return TimelineFilterPrefs(chipSelectionRaw = v2Raw, videoSortOrderRaw = videoSortOrder)
        }

        val v1Raw = prefs[chipSelectionKey]
        if (v1Raw != null) {
            return TimelineFilterPrefs(
                chipSelectionRaw = migrateV1ChipSelectionRaw(v1Raw),
                videoSortOrderRaw = videoSortOrder,
            )
        }

        // When none of the keys exist, the defaults "photos"/"all"/"all" fall through the
        // non-Folded branch to "media".
        val legacyRaw = migrateLegacyChipRaw(
            libraryScope = prefs[libraryScopeKey] ?: "photos",
            photoSubfilter = prefs[photoSubfilterKey] ?: "all",
            foldedSubfilter = prefs[foldedSubfilterKey] ?: "all",
        )
        return TimelineFilterPrefs(chipSelectionRaw = legacyRaw, videoSortOrderRaw = videoSortOrder)
    }

    suspend fun saveChipSelection(raw: String) {
        // Only the V2 key is written; V1 and legacy keys stay in storage but are no longer read
        // once this key exists.
        dataStore.edit { it[chipSelectionV2Key] = raw }
    }

    suspend fun saveVideoSortOrder(raw: String) {
        dataStore.edit { it[videoSortOrderKey] = raw }
    }

    internal companion object {
        /**
         * 已持久化的 V1 值 `photos`/`allPhotos`/`all`/`published` 在第二版选项卡中统一为 `media`；
         * 其它值（含 V2 已写入的合法值）原样保留。
         */
        fun migrateV1ChipSelectionRaw(raw: String): String = when (raw) {
            "photos", "allPhotos", "all", "published" -> "media"
            else -> raw
        }

        /**
         * 把旧版 libraryScope/子筛选组合迁移为第二版选项卡值：
         * Folded 下票据/证件归为 `documentsAndIDs`、截图为 `screenshots`，其余为 `all`；
         * 其它范围下重复为 `duplicates`、画质受限为 `lowQuality`，其余为 `media`。
         */
        fun migrateLegacyChipRaw(
            libraryScope: String,
            photoSubfilter: String,
            foldedSubfilter: String,
        ): String =
            if (libraryScope.equals("Folded", ignoreCase = true)) {
                // Matching ignores case. For example, "Receipts" lowercases to "receipts" and maps
                // to documentsAndIDs.
                when (foldedSubfilter.lowercase()) {
                    "receipts",
                    "documentsandids",
                    -> "documentsAndIDs"

                    "screenshots" -> "screenshots"
                    else -> "all"
                }
            } else {
                // Every scope other than Folded, including unrecognised ones, lands here. Any
                // unknown subfilter falls back to "media".
                when (photoSubfilter.lowercase()) {
                    "qualitylimited" -> "lowQuality"
                    "all", "printed", "published", "readytopublish", "readytoprint" -> "media"
                    "duplicates" -> "duplicates"
                    else -> "media"
                }
            }

    }
}
