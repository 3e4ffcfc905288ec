/*
 * Process-wide gate that lets only one of the two analyses run at a time and, when both are
 * enabled, chooses which goes first. canBegin and begin check and claim the slot under the
 * object's lock; several runs of the same goal may hold it together, counted by activeCount. Each
 * successful begin needs a matching end, and end returns true only when the last run leaves after
 * another goal was refused, so the caller can retry that goal.
 */
package com.sysatra.feature.common

internal object LibraryAnalysisRunGate {
    @Volatile private var running: LibraryAnalysisGoal? = null
    private var activeCount = 0
    @Volatile private var waitingForSlot = false

    val runningGoal: LibraryAnalysisGoal?
        get() = running

    // When both analyses are enabled, picks the one that should run next; null means either may run.
    fun preferredGoal(
        primary: LibraryAnalysisGoal?,
        peopleEnabled: Boolean,
        photosEnabled: Boolean,
        coverage: LibraryEnhancementCoverage?,
    ): LibraryAnalysisGoal? {
        // With either feature off there is nothing to arbitrate, so null lets any goal through.
        if (!peopleEnabled || !photosEnabled) return null
        // Null coverage counts as both needing work. Example: faces 10 of 10 and semantic 3 of 10
        // gives Photos whatever the primary; both unfinished with no primary gives People.
        val facesNeed =
            coverage == null ||
                coverage.faceProcessed < coverage.faceTotal
        val semanticNeed =
            coverage == null ||
                coverage.semanticProcessed < coverage.semanticTotal
        return when {
            facesNeed && semanticNeed -> primary ?: LibraryAnalysisGoal.People
            facesNeed -> LibraryAnalysisGoal.People
            semanticNeed -> LibraryAnalysisGoal.Photos
            else -> null
        }
    }

    /**
     * A null preference permits any goal.
     */
    fun permits(
        goal: LibraryAnalysisGoal,
        primary: LibraryAnalysisGoal?,
        peopleEnabled: Boolean,
        photosEnabled: Boolean,
        coverage: LibraryEnhancementCoverage?,
    ): Boolean =
        preferredGoal(primary, peopleEnabled, photosEnabled, coverage)?.let { it == goal } ?: true

    fun showsRunning(
        goal: LibraryAnalysisGoal,
        backlog: Boolean,
        primary: LibraryAnalysisGoal?,
        peopleEnabled: Boolean,
        photosEnabled: Boolean,
        coverage: LibraryEnhancementCoverage?,
        slotActive: Boolean,
    ): Boolean {
        // Without a backlog nothing shows as running; with no active slot or only one feature on,
        // a backlog always shows as running.
        if (!backlog) return false
        if (!slotActive || !peopleEnabled || !photosEnabled) return true
        return permits(goal, primary, peopleEnabled, photosEnabled, coverage)
    }

    @Synchronized
    fun canBegin(
        goal: LibraryAnalysisGoal,
        primary: LibraryAnalysisGoal?,
        peopleEnabled: Boolean,
        photosEnabled: Boolean,
        coverage: LibraryEnhancementCoverage?,
    ): Boolean {
        if (!permits(goal, primary, peopleEnabled, photosEnabled, coverage)) return false
        val activeGoal = running
        // Only a different running goal blocks; the refusal is remembered in waitingForSlot so
        // that end can report it.
        if (activeGoal != null && activeGoal != goal) {
            waitingForSlot = true
            return false
        }
        return true
    }

    @Synchronized
    fun begin(
        goal: LibraryAnalysisGoal,
        prefs: LibraryAnalysisPreferences.Snapshot,
        coverage: LibraryEnhancementCoverage?,
    ): Boolean {
        if (
            when (goal) {
                LibraryAnalysisGoal.People -> !prefs.peopleEnabled
                LibraryAnalysisGoal.Photos -> !prefs.photoAnalysisEnabled
            }
        ) {
            return false
        }
        if (!LibraryIndexScanRuntime.permitsEnhancementModels()) return false
        if (!canBegin(goal, prefs.primaryGoal, prefs.peopleEnabled, prefs.photoAnalysisEnabled, coverage)) {
            return false
        }
        val activeGoal = running
        if (activeGoal != null && activeGoal != goal) {
            return false
        }
        running = goal
        activeCount += 1
        return true
    }

    @Synchronized
    fun end(): Boolean {
        // Clamped at zero so an unmatched end cannot drive the count negative.
        activeCount = (activeCount - 1).coerceAtLeast(0)
        if (activeCount != 0) return false
        running = null
        if (!waitingForSlot) return false
        waitingForSlot = false
        return true
    }

    fun resetForTests() {
        running = null
        activeCount = 0
        waitingForSlot = false
    }
}
