/*
 * Tracks how many drafts from a daily allowance of 5 have been used, storing the count in private
 * shared preferences next to the day it belongs to. Every public call first goes through
 * usedToday, which zeroes the stored count whenever the stored day text differs from today's in
 * the system zone, so each day starts fresh. syncAfterSuccess then writes the count derived from
 * the server's reply, and markExhausted pins the count at 5.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import com.sysatra.feature.wishlist.domain.wishlistAiDraftDateText
import com.sysatra.feature.wishlist.domain.wishlistDraftFreeRemaining
import com.sysatra.feature.wishlist.domain.wishlistDraftSyncUsed
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WishlistPoiReviewCreditLedger @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val zone = ZoneId.systemDefault()

    /** Free drafts left today, out of a daily allowance of 5. */
    fun freeRemaining(now: Long = System.currentTimeMillis()): Int =
        wishlistDraftFreeRemaining(usedToday(now), 5)

    fun syncAfterSuccess(creditsCharged: Int, serverFreeRemaining: Int?, now: Long = System.currentTimeMillis()) {
        val current = usedToday(now)
        val next = wishlistDraftSyncUsed(
            current,
            creditsCharged,
            serverFreeRemaining,
            5,
        )
        prefs.edit().putInt(USED, next).apply()
    }

    /** Rolls the day over if needed, then marks the whole daily allowance as used. */
    fun markExhausted(now: Long = System.currentTimeMillis()) {
        usedToday(now)
        prefs.edit().putInt(USED, 5).apply()
    }

    private fun usedToday(now: Long): Int {
        val day = wishlistAiDraftDateText(now, zone)
        // A missing day, as on first use, also counts as a new day.
        if (prefs.getString(DAY, null) != day) {
            prefs.edit().putString(DAY, day).putInt(USED, 0).apply()
            return 0
        }
        // A negative stored count reads as 0.
        return prefs.getInt(USED, 0).coerceAtLeast(0)
    }

    private companion object {
        const val DAY = "day"
        const val PREFS = "wishlist.poi.review.credits"
        const val USED = "used"
    }
}
