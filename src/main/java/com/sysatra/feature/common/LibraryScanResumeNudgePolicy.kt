/*
 * Decides what to do with the library-scan resume notification. action tests conditions in a fixed
 * order: background processing off, nothing left to do, user in foreground, reminder already
 * armed, and no requested date. Only after those checks does it take the first future date from
 * reminderDates and let shouldArm choose between Arm and Retain. suggestedDate proposes a default
 * reminder time. reminderIdentifiers lists the base identifier plus seven per-day variants.
 */
package com.sysatra.feature.common

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

object LibraryScanResumeNudgePolicy {

    const val NOTIFICATION_IDENTIFIER = "library-scan-resume-nudge"

    val MINIMUM_SELECTION_LEAD_TIME_MS: Long = TimeUnit.SECONDS.toMillis(60)

    val MINIMUM_TRIGGER_INTERVAL_MS: Long = TimeUnit.SECONDS.toMillis(1)

    enum class CapabilityState {
        Unknown,
        Pending,
        Settled,
    }

    /** Notification side effects produced by [action]. */
    sealed class Action {
        data class Arm(val date: Date) : Action()
        data object Retain : Action()
        data object Clear : Action()
        data object Expire : Action()
        data object CancelNotification : Action()
    }

    fun action(
        allowsBackgroundProcessing: Boolean,
        engineWorkRemains: Boolean,
        capabilities: CapabilityState,
        requestedDate: Date?,
        userIsInForeground: Boolean,
        now: Date,
        hasArmedReminder: Boolean = false,
        repeatsForWeek: Boolean = false,
    ): Action {
        if (!allowsBackgroundProcessing) return Action.Clear
        // Clears only when the engine is idle and capabilities are Settled; Unknown or Pending
        // keep the reminder.
        if (!engineWorkRemains &&
            capabilities == CapabilityState.Settled
        ) {
            return Action.Clear
        }
        // This runs before the armed check, so an armed reminder's notification is cancelled while
        // the user is in the app.
        if (userIsInForeground) return Action.CancelNotification

        // An armed reminder already owns the next delivery date; keep it.
        if (hasArmedReminder) return Action.Retain

        if (requestedDate == null) return Action.Expire

        // If repeatsForWeek is set, the earliest of up to seven daily dates still after now is
        // used; if every candidate is past, the result is Expire.
        val firstDate = reminderDates(requestedDate, now, repeatsForWeek).firstOrNull()
            ?: return Action.Expire
        // Earlier returns already ensure background processing is allowed, the user is not in the
        // foreground, and firstDate is after now; so this yields Retain only when the engine is
        // idle and capabilities are Unknown.
        return if (shouldArm(
                allowsBackgroundProcessing = allowsBackgroundProcessing,
                workRemains = engineWorkRemains || capabilities == CapabilityState.Pending,
                userIsInForeground = userIsInForeground,
                requestedDate = firstDate,
                now = now,
            )
        ) {
            Action.Arm(firstDate)
        } else {
            Action.Retain
        }
    }

    fun shouldArm(
        allowsBackgroundProcessing: Boolean,
        workRemains: Boolean,
        userIsInForeground: Boolean,
        requestedDate: Date?,
        now: Date,
    ): Boolean {
        if (!allowsBackgroundProcessing || !workRemains || userIsInForeground) {
            return false
        }
        return requestedDate?.after(now) ?: false
    }

    fun reminderDates(
        start: Date,
        now: Date,
        repeatsForWeek: Boolean,
        calendar: Calendar = Calendar.getInstance(),
    ): List<Date> {
        val dayCount = if (repeatsForWeek) 7 else 1
        // Each offset clones the calendar, so the passed calendar is never changed. Example: start
        // Monday 21:30, now Wednesday 10:00, repeating: offsets 0 and 1 are past, and Wednesday
        // through Sunday at 21:30 are returned, five dates.
        return (0 until dayCount).mapNotNull { dayOffset ->
            val candidate = (calendar.clone() as Calendar).apply {
                time = start
                add(Calendar.DAY_OF_YEAR, dayOffset)
            }.time
            candidate.takeIf { it.after(now) }
        }
    }

    fun suggestedDate(
        now: Date,
        calendar: Calendar = Calendar.getInstance(),
    ): Date {
        val candidate = calendar.clone() as Calendar
        candidate.time = now
        candidate.set(Calendar.SECOND, 0)
        candidate.set(Calendar.MILLISECOND, 0)
        candidate.set(Calendar.HOUR_OF_DAY, 21)
        candidate.set(Calendar.MINUTE, 30)

        // The time is 21:30 in the calendar's zone; if now is 21:30 or later, for example 22:00,
        // it moves to 21:30 the next day.
        if (!candidate.time.after(now)) {
            candidate.add(Calendar.DAY_OF_YEAR, 1)
        }
        return candidate.time
    }

    /**
     * Returns eight identifiers: the base one, then ".day-1" through ".day-7".
     */
    fun reminderIdentifiers(): List<String> = buildList {
        add(NOTIFICATION_IDENTIFIER)
        for (dayIndex in 1..7) {
            add("$NOTIFICATION_IDENTIFIER.day-$dayIndex")
        }
    }

    /**
     * Ignores now and returns requestedDate unchanged.
     */
    @Suppress("UNUSED_PARAMETER")
    fun fireDate(now: Date, requestedDate: Date): Date = requestedDate
}
