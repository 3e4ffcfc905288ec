/*
 * Tests the historical weather client and the snapshot service against an in-memory database.
 * decode picks the hourly values for the hour that holds a photo's time, and makeRequest builds
 * the archive URL from the base-URL system property. When a fetch fails, the service stores a
 * failed row with a retry time and answers null until that time. Teardown clears the property so
 * no later test inherits the base URL.
 */
package com.sysatra.feature.socialpublish

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.socialpublish.service.weather.HistoricalWeatherClientError
import com.sysatra.feature.socialpublish.service.weather.OpenMeteoHistoricalClient
import com.sysatra.feature.socialpublish.service.weather.SessionEnvironmentAnchor
import com.sysatra.feature.socialpublish.service.weather.WeatherSnapshotFetchState
import com.sysatra.feature.socialpublish.service.weather.WeatherSnapshotService
import com.sysatra.feature.socialpublish.service.weather.WeatherSnapshotSpec
import com.sysatra.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The weather for a post's photos: the archive answer's hour lookup, and an unreachable archive. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherSnapshotTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var database: SysaTraDatabase
    /**
     * A plain client with no auth interceptor, since the archive needs no token.
     */
    private val client = OpenMeteoHistoricalClient(OkHttpClient())
    private val at = 1_717_245_300_000L // 2024-06-01T12:35Z

    @Before
    fun open() {
        database = Room.inMemoryDatabaseBuilder(context, SysaTraDatabase::class.java).allowMainThreadQueries().build()
    }

    @After
    fun close() {
        System.clearProperty("sysatra.weather.baseUrl")
        database.close()
    }

    @Test
    fun theSampleIsTheArchiveHourHoldingThePhoto() {
        // The body has two hourly slots; the photo's time, 12:35, falls in the second, at index 1.
        val body = """{"hourly":{"time":["2024-06-01T11:00","2024-06-01T12:00"],
            "temperature_2m":[21.5,23.0],"weather_code":[1],"precipitation":[0.0,0.4]}}"""

        val sample = client.decode(body, at)

        // Index 1 of the temperature series gives 23.0.
        assertEquals(23.0, sample.temperatureC!!, 0.0)
        // A series shorter than the hours leaves that value unknown rather than failing.
        assertNull(sample.weatherCode)
        // Index 1 of the precipitation series gives 0.4.
        assertEquals(0.4, sample.precipitationMm!!, 0.0)
        try {
            // One hour later (3_600_000 ms) lands in a slot the body does not have, so decode must
            // throw MissingHourlySample; any other outcome fails the test.
            client.decode(body, at + 3_600_000L)
            throw AssertionError("an hour missing from the archive was answered")
        } catch (expected: HistoricalWeatherClientError.MissingHourlySample) {
        }
    }

    @Test
    fun theRequestGoesToTheConfiguredArchiveForTheDayInUtc() {
        System.setProperty("sysatra.weather.baseUrl", "http://127.0.0.1:9/v1/")

        val url = client.makeRequest(39.9, 116.4, at).url

        // The base URL ends in a slash, so "archive" is appended after v1/ and not in its place.
        assertEquals("http://127.0.0.1:9/v1/archive", url.toString().substringBefore('?'))
        assertEquals("2024-06-01", url.queryParameter("start_date"))
        assertEquals("2024-06-01", url.queryParameter("end_date"))
    }

    @Test
    fun anUnreachableArchiveGivesNoWeatherAndIsNotAskedAgainForAWhile() = runBlocking {
        // Port 0 lets the server take a free port.
        val server = StubServer.start(0)
        try {
            // The stand-in backend has no weather archive, so every request fails.
            System.setProperty("sysatra.weather.baseUrl", server.baseUrl())
            val service = WeatherSnapshotService(database, client)
            val anchor = SessionEnvironmentAnchor(39.9, 116.4, at)

            assertNull(service.snapshot(anchor))

            // The cache key is built from the approximate coordinate, not the raw one, so the test
            // rebuilds the id the same way the service does.
            val (lat, lng) = WeatherSnapshotSpec.approximateCoordinate(39.9, 116.4)
            val id = WeatherSnapshotSpec.cacheId(lat, lng, at)
            val row = database.weatherSnapshotDao().getById(id)!!
            assertEquals(WeatherSnapshotFetchState.FAILED.rawValue, row.fetchStateRaw)
            // The failed row carries a retry time in the future.
            assertTrue(row.nextRetryAtMillis!! > System.currentTimeMillis())
            // Within the back-off the archive is not asked again, even once it would answer.
            System.setProperty("sysatra.weather.baseUrl", "http://127.0.0.1:9/v1/")
            assertNull(service.snapshot(anchor))
            // The row equals the one read before, so the second call neither fetched again nor
            // rewrote it.
            assertEquals(row, database.weatherSnapshotDao().getById(id))
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop()
        }
    }
}
