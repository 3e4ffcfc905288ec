/*
 * Builds the default auto-collect settings for event albums and resets an album's auto-collect
 * state when the member leaves it. markLeft saves disabled default settings, clears the album's
 * ignore, preview and seen-preview data, then notifies the coordinator. The coordinator is
 * resolved lazily on first use. disableMissingEnabledAlbums runs markLeft on each enabled album
 * that is absent from the known set.
 */
package com.sysatra.feature.shared

import dagger.Lazy
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class EventAlbumAutoCollectMemberDefaults @Inject constructor(
    private val settingsStore: EventAlbumAutoCollectSettingsStore,
    private val ignoreStore: EventAlbumAutoCollectIgnoreStore,
    private val previewStore: EventAlbumAutoCollectPreviewStore,
    private val coordinator: Lazy<EventAlbumAutoCollectCoordinator>
) {
    companion object {
        const val WINDOW_BACKTRACK_DAYS: Int = 1
        const val WINDOW_FORWARD_DAYS: Int = 3
        const val DEFAULT_WINDOW_HOUR: Int = 12
    }

    /**
     * A null type never seeds, and an album that already has stored settings is never reseeded.
     */
    fun shouldSeed(type: String?, hasExistingSettings: Boolean): Boolean =
        type == "event" && !hasExistingSettings

    fun shouldOfferJoinConfig(albumType: String?, isCurrentMember: Boolean): Boolean =
        albumType == "event" && !isCurrentMember

    fun markLeft(albumId: String) {
        // A blank id returns before any store or the coordinator is touched.
        if (albumId.isBlank()) return
        // The saved value is a fresh default window with isEnabled false, not the album's previous
        // settings with the flag turned off.
        val settings = defaultSettings().copy(isEnabled = false)
        settingsStore.save(settings, albumId)
        ignoreStore.clear(albumId)
        previewStore.clear(albumId)
        previewStore.clearSeen(albumId)
        // The coordinator is told only after all four stores have been updated.
        coordinator.get().noteEventAutoCollectSettingsChanged()
    }

    fun disableMissingEnabledAlbums(
        knownAlbumIds: Set<String>,
        candidateAlbumIds: Collection<String>? = null
    ): List<String> {
        // An empty known set disables nothing, so an empty membership list cannot switch off every
        // album.
        if (knownAlbumIds.isEmpty()) return emptyList()
        val affected = mutableListOf<String>()
        // When no candidates are given, every album id held by the settings store is checked.
        for (albumId in candidateAlbumIds ?: settingsStore.allAlbumIds()) {
            if (albumId in knownAlbumIds) continue
            // Albums with no stored settings or already disabled are skipped, so they never appear
            // in the returned list.
            val settings = settingsStore.load(albumId) ?: continue
            if (!settings.isEnabled) continue
            markLeft(albumId)
            affected += albumId
        }
        return affected
    }

    fun defaultSettings(
        now: Date = Date(),
        calendar: Calendar = Calendar.getInstance()
    ): EventAlbumAutoCollectSettings {
        // Truncates now to midnight in the calendar's time zone, steps back one day, then sets the
        // hour to 12; for example, Wednesday 15:30 gives Tuesday 12:00.
        val start = (calendar.clone() as Calendar).apply {
            time = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_MONTH, -WINDOW_BACKTRACK_DAYS)
            set(Calendar.HOUR_OF_DAY, DEFAULT_WINDOW_HOUR)
        }.time
        val end = (calendar.clone() as Calendar).apply {
            time = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // The same truncation moved forward three days gives Saturday 12:00 for Wednesday
            // 15:30, so the window spans four days.
            add(Calendar.DAY_OF_MONTH, WINDOW_FORWARD_DAYS)
            set(Calendar.HOUR_OF_DAY, DEFAULT_WINDOW_HOUR)
        }.time
        return EventAlbumAutoCollectSettings(
            isEnabled = true,
            windowStartEpochMs = start.time,
            windowEndEpochMs = end.time
        )
    }

    /**
     * No window bounds are passed here, so they take the settings type's defaults.
     */
    fun personRuleSettings(
        personNames: List<String>,
        minimumCooccurrence: Int,
        wifiOnly: Boolean = true,
        previewBeforeCollect: Boolean = true
    ): EventAlbumAutoCollectSettings = EventAlbumAutoCollectSettings(
        isEnabled = true,
        personNames = personNames,
        personMinimumCooccurrence = minimumCooccurrence,
        wifiOnly = wifiOnly,
        previewBeforeCollect = previewBeforeCollect
    )
}
