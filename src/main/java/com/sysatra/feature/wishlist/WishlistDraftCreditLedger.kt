/*
 * Tracks how many free AI wishlist drafts were used on the current local day, stored in private
 * SharedPreferences as a day text plus a count. Every public method first goes through usedToday,
 * which rolls the day over, and then reads or overwrites the count. The remaining allowance and
 * the count after a sync are both worked out by domain helpers.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.content.SharedPreferences
import com.sysatra.feature.wishlist.domain.wishlistAiDraftDateText
import com.sysatra.feature.wishlist.domain.wishlistDraftFreeRemaining
import com.sysatra.feature.wishlist.domain.wishlistDraftSyncUsed
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WishlistDraftCreditLedger @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Captured once at construction, so a later change of the device zone is not seen by this
     * singleton.
     */
    private val zone: ZoneId = ZoneId.systemDefault()

    fun freeRemaining(now: Long = System.currentTimeMillis()): Int {
        val used = usedToday(now)
        return wishlistDraftFreeRemaining(used)
    }

    fun syncAfterSuccess(
        creditsCharged: Int,
        serverFreeRemaining: Int?,
        now: Long = System.currentTimeMillis(),
    ) {
        val day = usedToday(now)
        val next = wishlistDraftSyncUsed(day, creditsCharged, serverFreeRemaining)
        // apply() writes to disk in the background, but the in-memory prefs already show the new
        // count to the next read.
        prefs.edit().putInt(USED, next).apply()
    }

    fun markExhausted(now: Long = System.currentTimeMillis()) {
        // Called for its side effect of stamping today's day, so the next read does not treat the
        // day as stale and reset the 5 to 0.
        usedToday(now)
        prefs.edit().putInt(USED, 5).apply()
    }

    // Resets the stored count when the saved day is not today.
    private fun usedToday(now: Long): Int {
        val day = wishlistAiDraftDateText(now, zone)
        val saved = prefs.getString(DAY, null)
        // A missing day, as on first run, also counts as a new day.
        if (saved != day) {
            prefs.edit()
                .putString(DAY, day)
                .putInt(USED, 0)
                .apply()
            return 0
        }
        // Clamps a negative stored count to 0.
        return prefs.getInt(USED, 0).coerceAtLeast(0)
    }

    private companion object {
        const val PREFS = "wishlist.draft"
        const val DAY = "wishlist.draft.freeDay"
        const val USED = "wishlist.draft.freeUsedToday"
    }
}
