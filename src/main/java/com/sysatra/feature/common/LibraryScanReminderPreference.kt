/*
 * Keeps one library-scan reminder in private SharedPreferences: the requested date, whether it
 * repeats over a week, and whether it is currently armed. select stores a new date and resets the
 * armed flag, so callers arm it afterwards with markArmed. consumeOnReturn then disarms a
 * repeating reminder or wipes an armed one-shot reminder. Every write uses apply, so the disk
 * write happens asynchronously.
 */
package com.sysatra.feature.common

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LibraryScanReminderPreference private constructor(
    private val prefs: SharedPreferences,
) {
    @Inject
    constructor(@ApplicationContext context: Context) : this(
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
    )

    /**
     * A stored value of 0 or less reads as null, so a missing key and a cleared reminder both give
     * no date.
     */
    val requestedDate: Date?
        get() = prefs.getLong(KEY_DATE, 0L).takeIf { it > 0L }?.let(::Date)
    val wasArmed: Boolean
        get() = prefs.getBoolean(KEY_ARMED, false)
    val repeatsForWeek: Boolean
        get() = prefs.getBoolean(KEY_REPEAT, false)

    fun select(date: Date, repeatsForWeek: Boolean = false) {
        prefs.edit()
            .putBoolean(KEY_REPEAT, repeatsForWeek)
            .putLong(KEY_DATE, date.time)
            .putBoolean(KEY_ARMED, false)
            .apply()
    }

    fun markArmed() {
        prefs.edit().putBoolean(KEY_ARMED, true).apply()
    }

    fun markUnarmed() {
        prefs.edit().putBoolean(KEY_ARMED, false).apply()
    }

    /** Repeating reminders stay active after delivery; one-shot reminders are consumed. */
    fun consumeOnReturn() {
        // A one-shot reminder that was never armed is left as it is, date included.
        if (repeatsForWeek) markUnarmed() else if (wasArmed) clear()
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_REPEAT)
            .remove(KEY_DATE)
            .remove(KEY_ARMED)
            .apply()
    }

    companion object {
        const val PREFS_NAME = "library_scan_reminder"
        const val KEY_REPEAT = "library.scan.reminder.repeatsForWeek"
        const val KEY_DATE = "library.scan.reminder.requestedDate"
        const val KEY_ARMED = "library.scan.reminder.wasArmed"

        /**
         * Lets tests pass their own SharedPreferences instead of going through the injected
         * Context constructor.
         */
        fun forTesting(prefs: SharedPreferences): LibraryScanReminderPreference =
            LibraryScanReminderPreference(prefs)
    }
}
