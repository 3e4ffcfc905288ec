package com.sysatra.app.session

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.sysatra.core.common.AppOpenReportPolicy
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.sync.Mutex
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Reports the app-open for the signed-in user at most once per Beijing day per user.
 * Best-effort: a failed report is swallowed and simply retried on a later call (the day marker
 * stays clear until it succeeds).
 *
 * The device-local per-user daily-marker decision is `AppOpenReportPolicy`. A Mutex guards the
 * report + mark sequence against overlapping calls.
 */
@Singleton
class AppOpenReporter @Inject constructor(
    @ApplicationContext context: Context,
    private val tokenStore: AuthTokenStore,
    private val repository: SysaTraRepository,
) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gate = Mutex()

    /** No-ops unless signed in and the user has not yet reported today; swallows transport errors. */
    suspend fun reportIfNeeded(now: Instant = Instant.now()) {
        val userId = tokenStore.getUserId()?.takeIf { it.isNotBlank() } ?: return
        // A user id without an access token counts as signed out, so nothing is reported.
        if (tokenStore.getAccessToken().isNullOrBlank()) return
        val today = AppOpenReportPolicy.beijingDay(now)
        // The key is per user, so each account on one device is marked separately.
        val key = AppOpenReportPolicy.prefKey(userId)
        if (!AppOpenReportPolicy.shouldReport(prefs.getString(key, null), today)) return
        // tryLock instead of lock: an overlapping call returns at once rather than queueing behind
        // the in-flight report.
        if (!gate.tryLock()) return // another report is already in flight
        try {
            // Re-check under the lock: a concurrent entry may have just marked today.
            if (!AppOpenReportPolicy.shouldReport(prefs.getString(key, null), today)) return
            repository.reportAppOpen()
            // Marked only after the report succeeds; any failure leaves the key unset for retry.
            prefs.edit { putString(key, today) }
        } catch (cancelled: CancellationException) {
            // Rethrow so cancellation still propagates instead of being swallowed below.
            throw cancelled
        } catch (_: Exception) {
            // Best-effort activity stat: leave the marker clear so the next call retries.
        } finally {
            gate.unlock()
        }
    }

    private companion object {
        const val PREFS = "sysatra.app_open"
    }
}
