/*
 * Fetches the weather recorded for one coordinate and instant from the Open-Meteo historical
 * archive. fetch builds a GET request with makeRequest covering only the UTC day that contains the
 * instant. It runs the call on the IO dispatcher and hands the body to decode, which picks the
 * hourly entry for that instant's UTC hour. A non-success status, a null body or an absent hour is
 * thrown as a HistoricalWeatherClientError.
 */
package com.sysatra.feature.socialpublish.service.weather

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class OpenMeteoHistoricalClient @Inject constructor(
    okHttpClient: OkHttpClient,
) {
    /**
     * The derived client keeps the injected client's settings but caps connect, read and write at
     * 8 seconds each.
     */
    private val client = okHttpClient.newBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Lets decoding skip response fields that ArchiveResponse and Hourly do not declare.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    suspend fun fetch(
        latitude: Double,
        longitude: Double,
        atMillis: Long,
    ): HistoricalWeatherSample = withContext(Dispatchers.IO) {
        val request = makeRequest(
            latitude = latitude,
            longitude = longitude,
            atMillis = atMillis,
        )
        // use closes the response on every path, including the thrown errors.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw HistoricalWeatherClientError.HttpStatus(response.code)
            }
            // A null body is reported as InvalidResponse rather than decoded.
            decode(response.body?.string() ?: throw HistoricalWeatherClientError.InvalidResponse, atMillis)
        }
    }

    fun makeRequest(
        latitude: Double,
        longitude: Double,
        atMillis: Long,
    ): Request {
        // start_date and end_date both take this one day, so the response holds only that UTC
        // day's hours.
        val day = UTC_DAY.format(Instant.ofEpochMilli(atMillis).atZone(ZoneOffset.UTC))
        // When the system property is set, it replaces the default base URL. The timezone=UTC
        // parameter keeps the returned hour strings in UTC, matching UTC_HOUR in decode.
        val url = (System.getProperty("sysatra.weather.baseUrl") ?: "https://archive-api.open-meteo.com/v1/")
            .toHttpUrl().newBuilder()
            .addPathSegment("archive")
            .addQueryParameter("latitude", latitude.toString())
            .addQueryParameter("longitude", longitude.toString())
            .addQueryParameter("start_date", day)
            .addQueryParameter("end_date", day)
            .addQueryParameter("hourly", "temperature_2m,weather_code,precipitation")
            .addQueryParameter("timezone", "UTC")
            .build()
        return Request.Builder()
            .url(url)
            .get()
            .build()
    }

    fun decode(
        body: String,
        atMillis: Long,
    ): HistoricalWeatherSample {
        val decoded = json.decodeFromString(ArchiveResponse.serializer(), body)
        // The archive lists one entry per UTC hour; pick the one for the hour containing atMillis.
        val targetHour = UTC_HOUR.format(
            Instant.ofEpochMilli(WeatherSnapshotSpec.hourStartUtcMillis(atMillis)).atZone(ZoneOffset.UTC),
        )
        // This is an exact string match, so any difference in time format leaves index at -1.
        val index = decoded.hourly.time.indexOf(targetHour)
        if (index < 0) {
            throw HistoricalWeatherClientError.MissingHourlySample
        }
        // getOrNull turns a list that is missing or shorter than time into a null field instead of
        // an error.
        return HistoricalWeatherSample(
            temperatureC = decoded.hourly.temperature.getOrNull(index),
            weatherCode = decoded.hourly.weatherCode.getOrNull(index),
            precipitationMm = decoded.hourly.precipitation.getOrNull(index),
            source = WeatherSnapshotSource.OPEN_METEO_ARCHIVE,
        )
    }

    @Serializable
    private data class ArchiveResponse(
        val hourly: Hourly,
    )

    /**
     * Only time is required; the other lists default to empty when the response leaves them out.
     */
    @Serializable
    private data class Hourly(
        val time: List<String>,
        @SerialName("temperature_2m")
        val temperature: List<Double?> = emptyList(),
        @SerialName("weather_code")
        val weatherCode: List<Int?> = emptyList(),
        val precipitation: List<Double?> = emptyList(),
    )

    companion object {
        private val UTC_DAY: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC)
        /**
         * Renders an hour start as date, literal T, then hour and minute, matching the form of the
         * archive's time entries.
         */
        private val UTC_HOUR: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm").withZone(ZoneOffset.UTC)
    }
}
