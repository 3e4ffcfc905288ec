/*
 * Persists the user's library-analysis choices in private SharedPreferences and mirrors them as an
 * immutable Snapshot in a StateFlow. Each public mutator writes keys with apply and then calls
 * publish, which rebuilds the whole Snapshot from storage, so observers get one update per call
 * rather than one per key. The property getters read the flow, not storage, so inside a mutator
 * they still return the values from before that call's writes. The follow-up decision is
 * tri-state: an absent key reads as null, meaning undecided.
 */
package com.sysatra.feature.common

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class LibraryAnalysisPreferences
@Inject
constructor(
    @ApplicationContext context: Context,
) {
    data class Snapshot(
        val peopleEnabled: Boolean = false,
        val photoAnalysisEnabled: Boolean = false,
        val hasChosenFeatures: Boolean = false,
        val primaryGoal: LibraryAnalysisGoal? = null,
        val followUpDecision: Boolean? = null,
    )

    private val prefs =
        context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE,
        )

    // Seeded synchronously from storage at construction, so the first collector sees persisted
    // values before any publish.
    private val _snapshot = MutableStateFlow(readSnapshot())
    val snapshot: StateFlow<Snapshot> = _snapshot.asStateFlow()

    val peopleEnabled: Boolean get() = snapshot.value.peopleEnabled

    val photoAnalysisEnabled: Boolean get() = snapshot.value.photoAnalysisEnabled

    val hasChosenFeatures: Boolean get() = snapshot.value.hasChosenFeatures

    val primaryGoal: LibraryAnalysisGoal? get() = snapshot.value.primaryGoal

    val followUpDecision: Boolean? get() = snapshot.value.followUpDecision

    // Only fills keys that have never been written, so a stored false for people tagging is not
    // turned back on by face progress. Example: face progress true and an empty store gives people
    // true and chosen true, with photos left unset. With nothing to change, no edit is applied and
    // nothing is published.
    fun migrateFromExistingCoverage(
        hasFaceProgress: Boolean,
        hasSemanticProgress: Boolean,
    ) {
        val editor = prefs.edit()
        var changed = false
        if (hasFaceProgress && !prefs.contains(KEY_PEOPLE)) {
            editor.putBoolean(KEY_PEOPLE, true)
            changed = true
        }
        if (hasSemanticProgress && !prefs.contains(KEY_PHOTOS)) {
            editor.putBoolean(KEY_PHOTOS, true)
            changed = true
        }
        if (changed && !prefs.contains(KEY_CHOSEN)) {
            editor.putBoolean(KEY_CHOSEN, true)
        }
        if (changed) {
            editor.apply()
            publish()
        }
    }

    fun selectPriority(goal: LibraryAnalysisGoal) {
        // The follow-up counts as already accepted when the other feature is on at selection time,
        // e.g. choosing People with photo analysis enabled stores true.
        val followUp =
            when (goal) {
                LibraryAnalysisGoal.People -> photoAnalysisEnabled
                LibraryAnalysisGoal.Photos -> peopleEnabled
            }
        prefs
            .edit()
            .putString(KEY_PRIMARY, goal.name)
            .putBoolean(KEY_CHOSEN, true)
            .putBoolean(KEY_FOLLOW_UP, followUp)
            .apply()
        enableExplicitly(goal)
        publish()
    }

    // Returns false without writing unless both features are on and the goal actually changes; an
    // undecided follow-up becomes true because both are already running.
    fun changePriority(goal: LibraryAnalysisGoal): Boolean {
        if (!peopleEnabled || !photoAnalysisEnabled || primaryGoal == goal) return false
        val editor =
            prefs
                .edit()
                .putString(KEY_PRIMARY, goal.name)
        if (followUpDecision == null) {
            editor.putBoolean(KEY_FOLLOW_UP, true)
        }
        editor.apply()
        publish()
        return true
    }

    // With no primary yet, this goal becomes primary and any old follow-up decision is cleared to
    // undecided; using the non-primary goal records the follow-up as true.
    fun enableForUse(goal: LibraryAnalysisGoal) {
        if (primaryGoal == null) {
            prefs
                .edit()
                .putString(KEY_PRIMARY, goal.name)
                .remove(KEY_FOLLOW_UP)
                .putBoolean(KEY_CHOSEN, true)
                .apply()
        } else if (primaryGoal != goal) {
            prefs
                .edit()
                .putBoolean(KEY_FOLLOW_UP, true)
                .apply()
        }
        enableExplicitly(goal)
        publish()
    }

    // Does nothing, not even publish, while the snapshot has no primary goal.
    fun decideFollowUp(start: Boolean) {
        val goal = primaryGoal ?: return
        prefs.edit().putBoolean(KEY_FOLLOW_UP, start).apply()
        if (start) enableExplicitly(goal.other)
        publish()
    }

    fun disable(goal: LibraryAnalysisGoal) {
        when (goal) {
            LibraryAnalysisGoal.People -> prefs.edit().putBoolean(KEY_PEOPLE, false).apply()
            LibraryAnalysisGoal.Photos -> prefs.edit().putBoolean(KEY_PHOTOS, false).apply()
        }
        prefs.edit().putBoolean(KEY_CHOSEN, true).apply()
        // This is the other feature's flag, which this call did not change, so the pre-call
        // snapshot still gives its current value.
        val readerActive =
            when (goal) {
                LibraryAnalysisGoal.People -> photoAnalysisEnabled
                LibraryAnalysisGoal.Photos -> peopleEnabled
            }
        // Disabling the primary hands that role to the other feature if it is on, otherwise clears
        // it.
        if (primaryGoal == goal) {
            if (readerActive) {
                prefs.edit().putString(KEY_PRIMARY, goal.other.name).apply()
            } else {
                prefs.edit().remove(KEY_PRIMARY).apply()
            }
        }
        // With a primary goal the follow-up is stored as an explicit false; without one the key is
        // removed so it reads back as undecided.
        if (primaryGoal != null) {
            prefs.edit().putBoolean(KEY_FOLLOW_UP, false).apply()
        } else {
            prefs.edit().remove(KEY_FOLLOW_UP).apply()
        }
        publish()
    }

    fun skipInitialChoice() {
        prefs.edit().putBoolean(KEY_CHOSEN, true).apply()
        publish()
    }

    fun resetForTests() {
        prefs.edit().clear().apply()
        publish()
    }

    private fun enableExplicitly(goal: LibraryAnalysisGoal) {
        when (goal) {
            LibraryAnalysisGoal.People -> prefs.edit().putBoolean(KEY_PEOPLE, true).apply()
            LibraryAnalysisGoal.Photos -> prefs.edit().putBoolean(KEY_PHOTOS, true).apply()
        }
    }

    private fun readSnapshot(): Snapshot {
        // An unknown stored name makes valueOf throw; runCatching turns that into a null primary
        // goal instead of a crash.
        val goal =
            prefs
                .getString(KEY_PRIMARY, null)
                ?.let { raw -> runCatching { LibraryAnalysisGoal.valueOf(raw) }.getOrNull() }
        return Snapshot(
            peopleEnabled = prefs.getBoolean(KEY_PEOPLE, false),
            photoAnalysisEnabled = prefs.getBoolean(KEY_PHOTOS, false),
            hasChosenFeatures = prefs.getBoolean(KEY_CHOSEN, false),
            primaryGoal = goal,
            followUpDecision =
                if (prefs.contains(KEY_FOLLOW_UP)) prefs.getBoolean(KEY_FOLLOW_UP, false) else null,
        )
    }

    // Re-reads the stored preferences and pushes them into the state flow.
    private fun publish() {
        // compareAndSet compares by equality and fails only if another thread published between
        // reading current and the swap; the loop then rereads storage and retries. An equal
        // Snapshot swaps in without emitting.
        while (true) {
            val current = _snapshot.value
            if (_snapshot.compareAndSet(current, readSnapshot())) return
        }
    }

    private companion object {
        const val PREFS_NAME = "sysatra_library_analysis_prefs"
        const val KEY_PEOPLE = "sysatra.personTaggingEnabled"
        const val KEY_PHOTOS = "library.scan.photoAnalysisEnabled"
        const val KEY_CHOSEN = "library.scan.featuresChosen"
        const val KEY_PRIMARY = "library.scan.primaryGoal"
        const val KEY_FOLLOW_UP = "library.scan.followUpDecision"
    }
}
