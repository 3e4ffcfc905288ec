package com.sysatra.feature.albums

import com.sysatra.feature.shared.EventAlbumAutoCollectSettings
import java.util.Calendar
import java.util.Date

/** Form logic for auto-collect settings: initial state, fallback date window, save validation and conversion to settings. */
object EventAlbumAutoCollectSettingsForm {

    /** Immutable snapshot of the form fields. */
    data class State(
        val isEnabled: Boolean,
        val collectByDate: Boolean,
        val windowStartEpochMs: Long?,
        val windowEndEpochMs: Long?,
        val collectByPerson: Boolean,
        val personNames: List<String>,
        val personMinimumCooccurrence: Int,
        val includeScreenshots: Boolean,
        val skipOnlyMe: Boolean,
        val includePersonActivityPhotos: Boolean,
        val wifiOnly: Boolean,
        val previewBeforeCollect: Boolean,
    )

    /**
     * Builds the initial form state from persisted settings.
     * Collect by date starts on only with a complete window, collect by person only with at least one name.
     */
    fun initial(from: EventAlbumAutoCollectSettings): State {
        /**
         * Both endpoints must be present, so a half-set window leaves collect by date off while
         * its one endpoint is still carried into the state.
         */
        val hasPersistedWindow = from.windowStartEpochMs != null && from.windowEndEpochMs != null
        return State(
            isEnabled = from.isEnabled,
            collectByDate = hasPersistedWindow,
            windowStartEpochMs = from.windowStartEpochMs,
            windowEndEpochMs = from.windowEndEpochMs,
            collectByPerson = from.personNames.isNotEmpty(),
            personNames = from.personNames,
            personMinimumCooccurrence = from.personMinimumCooccurrence,
            includeScreenshots = from.includeScreenshots,
            skipOnlyMe = from.skipOnlyMe,
            includePersonActivityPhotos = from.includePersonActivityPhotos,
            wifiOnly = from.wifiOnly,
            previewBeforeCollect = from.previewBeforeCollect,
        )
    }

    /**
     * Fallback start/end window for when collect by date is turned on without a window.
     * Uses yesterday 12:00 (local calendar) to three days ahead 12:00 (local calendar).
     */
    fun fallbackWindowEpochMs(now: Date = Date(), calendar: Calendar = Calendar.getInstance()): Pair<Long, Long> {
        // Work on a copy so the caller's calendar is not changed; the copy keeps its time zone.
        val cal = calendar.clone() as Calendar
        cal.time = now
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Step back a day from midnight, then set noon. Adding days rolls over month and year
        // ends: now 1 March 09:30 gives start 28 or 29 February 12:00.
        cal.add(Calendar.DAY_OF_MONTH, -1)
        cal.set(Calendar.HOUR_OF_DAY, 12)
        val start = cal.time.time
        // Reset to now, because cal was moved back a day. The end is then now's midnight plus
        // three days at noon: 5 March gives 8 March 12:00.
        cal.time = now
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.add(Calendar.DAY_OF_MONTH, 3)
        cal.set(Calendar.HOUR_OF_DAY, 12)
        val end = cal.time.time
        return start to end
    }

    /** Whether the form state may be committed; an enabled form needs a complete date window or a non-blank person name. */
    fun canSave(state: State): Boolean {
        // A disabled form is always saveable, so turning auto-collect off never needs valid rules.
        if (!state.isEnabled) return true
        val dateRulesValid = state.collectByDate && state.windowStartEpochMs != null && state.windowEndEpochMs != null
        // Names made only of whitespace do not count.
        val personRulesValid = state.collectByPerson && state.personNames.any { it.isNotBlank() }
        return dateRulesValid || personRulesValid
    }

    /**
     * Converts form state to a settings snapshot: date endpoints only when collect by date has a complete window,
     * names only when collect by person is on. The minimum cooccurrence is clamped against the count of names
     * that are non-empty after trimming.
     */
    fun makeSettings(from: State): EventAlbumAutoCollectSettings {
        // With collect by date off or an incomplete window, both stored endpoints become null.
        val dateWindow = if (from.collectByDate && from.windowStartEpochMs != null && from.windowEndEpochMs != null) {
            EventAlbumCreateForm.collectWindow(Date(from.windowStartEpochMs), Date(from.windowEndEpochMs))
        } else null
        val rawNames = if (from.collectByPerson) from.personNames else emptyList()
        val names = rawNames.map { it.trim() }.filter { it.isNotEmpty() }
        // Only names still non-empty after trimming are counted and stored.
        val minCooc = PersonShareAlbumCreateForm.clampedMinimumCooccurrence(names.count { it.isNotEmpty() }, from.personMinimumCooccurrence)
        return EventAlbumAutoCollectSettings(
            isEnabled = from.isEnabled,
            windowStartEpochMs = dateWindow?.first?.time,
            windowEndEpochMs = dateWindow?.second?.time,
            personNames = names,
            personMinimumCooccurrence = minCooc,
            includeScreenshots = from.includeScreenshots,
            skipOnlyMe = from.skipOnlyMe,
            includePersonActivityPhotos = from.includePersonActivityPhotos,
            wifiOnly = from.wifiOnly,
            previewBeforeCollect = from.previewBeforeCollect,
        )
    }
}
