/*
 * Checks that `AppOpenReporter`, built on the app's repository, reports an open at most once per
 * Beijing calendar day. Between calls the test removes the user's `_last_open` marker from the
 * server's `users` table. After that, a non-null marker means a new report was sent and null means
 * none was.
 */
package com.sysatra.app.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.app.push.PushIntakeAppTest
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.auth.StandInBackend
import dagger.hilt.android.EntryPointAccessors
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The daily app-open report, through the app's repository against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppOpenReporterAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tokens = AuthTokenStore(context)
    /**
     * Built directly with the token store and the repository from the app's Hilt graph.
     */
    private val reporter = AppOpenReporter(
        context,
        tokens,
        EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).repository(),
    )

    private fun lastOpen(userId: String): Any? = PushIntakeAppTest.serverTable("users").getValue(userId)["_last_open"]

    private fun forgetLastOpen(userId: String) {
        // This removal reaches the server because `serverTable` copies only the outer map and
        // returns the live row.
        PushIntakeAppTest.serverTable("users").getValue(userId).remove("_last_open")
    }

    @Test
    fun theOpenIsReportedOncePerBeijingDay() = runBlocking {
        StandInBackend(context).signInWithSms(StandInBackend.freshPhoneDigits())
        // The sign-in must have stored a user id, and `!!` fails the test if it has not.
        val userId = tokens.getUserId()!!
        // 00:30 on 10 March in Beijing (16:30 UTC the day before).
        reporter.reportIfNeeded(Instant.parse("2025-03-09T16:30:00Z"))
        // 16:30 UTC plus the eight hours of Beijing time is 00:30 on 10 March, the first report of
        // that day.
        assertNotNull(lastOpen(userId))

        forgetLastOpen(userId)
        // 23:00 the same Beijing day: already reported.
        reporter.reportIfNeeded(Instant.parse("2025-03-10T15:00:00Z"))
        // The marker stays null because 15:00 UTC is 23:00 on the same Beijing day, so no request
        // was sent.
        assertNull(lastOpen(userId))

        // 00:30 on 11 March in Beijing.
        reporter.reportIfNeeded(Instant.parse("2025-03-10T16:30:00Z"))
        // 16:30 UTC on 10 March is 00:30 on 11 March in Beijing, a new day, so the report is sent
        // again.
        assertNotNull(lastOpen(userId))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
