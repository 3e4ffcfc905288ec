/*
 * Resolves a weather value for a session anchor. It rounds the anchor's coordinates, derives a
 * cache id, and returns a stored resolved row when one exists. Otherwise it fetches from the
 * historical client and stores either a resolved or a failed row. Concurrent callers for the same
 * id share one fetch through an in-flight map of deferreds guarded by a mutex. The caller that
 * creates the entry fetches, completes the deferred and removes the entry. A failed row's retry
 * time blocks new fetches for that id until it passes.
 */
package com.sysatra.feature.socialpublish.service.weather

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.WeatherSnapshotEntity
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Singleton
class WeatherSnapshotService @Inject constructor(
    private val database: SysaTraDatabase,
    private val client: OpenMeteoHistoricalClient,
) {
    /**
     * Held only for reads and writes of inFlight, never across the fetch or database calls, so
     * waiting callers suspend on the deferred instead of the lock.
     */
    private val mutex = Mutex()
    /**
     * Keyed by cache id. An entry lives only while its owner's fetch runs, so a later caller for
     * the same id reads the database again instead of an old deferred.
     */
    private val inFlight = mutableMapOf<String, CompletableDeferred<WeatherSnapshotValue?>>()

    /**
     * Returns null when a retry is deferred, when the fetch fails, or when the stored source value
     * matches no known source.
     */
    suspend fun snapshot(anchor: SessionEnvironmentAnchor): WeatherSnapshotValue? {
        // Rounding comes before the id is built, so anchors that round to the same coordinate
        // share one cache row and one in-flight entry.
        val approximated = WeatherSnapshotSpec.approximateCoordinate(anchor.latitude, anchor.longitude)
        val normalizedAnchor = SessionEnvironmentAnchor(
            latitude = approximated.first,
            longitude = approximated.second,
            representativeTakenAtMillis = anchor.representativeTakenAtMillis,
        )
        val snapshotId = WeatherSnapshotSpec.cacheId(
            latitude = normalizedAnchor.latitude,
            longitude = normalizedAnchor.longitude,
            takenAtMillis = normalizedAnchor.representativeTakenAtMillis,
        )

        val nowMillis = System.currentTimeMillis()
        // This check runs outside the lock, so two callers can both miss here. The lock below then
        // makes only one of them the owner.
        cachedSnapshot(snapshotId)?.let { return it }
        // A recent failure blocks refetching until its retry time has passed.
        if (shouldDeferRetry(snapshotId, nowMillis)) {
            return null
        }

        // Set only inside the locked block, so for each id exactly one caller creates the deferred
        // until its owner removes it.
        var owner = false
        val deferred = mutex.withLock {
            inFlight[snapshotId] ?: CompletableDeferred<WeatherSnapshotValue?>().also {
                inFlight[snapshotId] = it
                owner = true
            }
        }

        // An entry created by another caller is awaited, so its result is reused without
        // fetching again.
        if (!owner) {
            return deferred.await()
        }

        // A result that arrives after another caller has already stored a resolved row returns
        // that row and leaves it untouched. runCatching turns every fetch error into a failure
        // record and a null result.
        // The waiters of this deferred are released even when the fetch or its write throws (a
        // cancelled caller), else they and every later caller of this id would wait forever.
        val result = try {
            runCatching {
                client.fetch(
                    latitude = normalizedAnchor.latitude,
                    longitude = normalizedAnchor.longitude,
                    atMillis = normalizedAnchor.representativeTakenAtMillis,
                )
            }.fold(
                onSuccess = { sample ->
                    cachedSnapshot(snapshotId) ?: persistResolved(
                        sample = sample,
                        snapshotId = snapshotId,
                        anchor = normalizedAnchor,
                        fetchedAtMillis = System.currentTimeMillis(),
                    )
                },
                onFailure = { error ->
                    persistFailure(
                        error = error,
                        snapshotId = snapshotId,
                        anchor = normalizedAnchor,
                        failedAtMillis = System.currentTimeMillis(),
                    )
                    null
                },
            )
        } catch (error: Throwable) {
            // Waiters get null before the error is rethrown. NonCancellable lets the locked
            // removal finish even when this caller was cancelled, since withLock can suspend.
            deferred.complete(null)
            withContext(NonCancellable) { mutex.withLock { inFlight.remove(snapshotId) } }
            throw error
        }

        // The deferred is completed before the entry is removed, so any caller that found the
        // entry receives this result. Callers that arrive after removal go to the database.
        deferred.complete(result)
        mutex.withLock {
            inFlight.remove(snapshotId)
        }
        return result
    }

    private suspend fun cachedSnapshot(snapshotId: String): WeatherSnapshotValue? {
        val cached = database.weatherSnapshotDao().getById(snapshotId) ?: return null
        // Rows of another schema version, or in any state other than resolved, count as a miss.
        if (cached.schemaVersion != 1) return null
        if (cached.fetchStateRaw != WeatherSnapshotFetchState.RESOLVED.rawValue) return null
        return cached.toValue()
    }

    /**
     * True only for a schema-1 failed row whose retry time is strictly in the future. For example,
     * a failure at time T sets retry to T plus the backoff. A call at exactly that time fetches
     * again.
     */
    private suspend fun shouldDeferRetry(snapshotId: String, nowMillis: Long): Boolean {
        val cached = database.weatherSnapshotDao().getById(snapshotId) ?: return false
        if (cached.schemaVersion != 1) return false
        if (cached.fetchStateRaw != WeatherSnapshotFetchState.FAILED.rawValue) return false
        val nextRetryAtMillis = cached.nextRetryAtMillis ?: return false
        return nextRetryAtMillis > nowMillis
    }

    private suspend fun persistResolved(
        sample: HistoricalWeatherSample,
        snapshotId: String,
        anchor: SessionEnvironmentAnchor,
        fetchedAtMillis: Long,
    ): WeatherSnapshotValue? {
        // Used only when no row exists yet. An existing row keeps its stored geohash.
        val geohash = Geohash.encode(anchor.latitude, anchor.longitude, 6)
        val existing = database.weatherSnapshotDao().getById(snapshotId)
        // An existing row keeps its id, geohash6 and query hour. The sample and state fields are
        // replaced, and the last error and retry time are cleared.
        val entity = existing?.copy(
            latitude = anchor.latitude,
            longitude = anchor.longitude,
            temperatureC = sample.temperatureC,
            weatherCode = sample.weatherCode,
            precipitationMm = sample.precipitationMm,
            sourceRaw = sample.source.rawValue,
            schemaVersion = 1,
            fetchedAtMillis = fetchedAtMillis,
            fetchStateRaw = WeatherSnapshotFetchState.RESOLVED.rawValue,
            lastError = null,
            nextRetryAtMillis = null,
        ) ?: WeatherSnapshotEntity(
            id = snapshotId,
            geohash6 = geohash,
            hourStartUtcMillis = WeatherSnapshotSpec.hourStartUtcMillis(anchor.representativeTakenAtMillis),
            latitude = anchor.latitude,
            longitude = anchor.longitude,
            temperatureC = sample.temperatureC,
            weatherCode = sample.weatherCode,
            precipitationMm = sample.precipitationMm,
            sourceRaw = sample.source.rawValue,
            schemaVersion = 1,
            fetchedAtMillis = fetchedAtMillis,
            fetchStateRaw = WeatherSnapshotFetchState.RESOLVED.rawValue,
            lastError = null,
            nextRetryAtMillis = null,
        )
        database.weatherSnapshotDao().upsert(entity)
        // toValue can still give null when the sample's source raw value maps to no entry, and the
        // caller then returns null.
        return entity.toValue()
    }

    private suspend fun persistFailure(
        error: Throwable,
        snapshotId: String,
        anchor: SessionEnvironmentAnchor,
        failedAtMillis: Long,
    ) {
        val geohash = Geohash.encode(anchor.latitude, anchor.longitude, 6)
        val existing = database.weatherSnapshotDao().getById(snapshotId)
        // An existing row keeps its earlier sample fields and source. Marking it failed makes
        // cachedSnapshot ignore it, and fetchedAtMillis now holds the failure time.
        val entity = existing?.copy(
            latitude = anchor.latitude,
            longitude = anchor.longitude,
            schemaVersion = 1,
            fetchedAtMillis = failedAtMillis,
            fetchStateRaw = WeatherSnapshotFetchState.FAILED.rawValue,
            lastError = error.toString(),
            nextRetryAtMillis = failedAtMillis + WeatherSnapshotSpec.FAILED_RETRY_BACKOFF_MILLIS,
        ) ?: WeatherSnapshotEntity(
            id = snapshotId,
            geohash6 = geohash,
            hourStartUtcMillis = WeatherSnapshotSpec.hourStartUtcMillis(anchor.representativeTakenAtMillis),
            latitude = anchor.latitude,
            longitude = anchor.longitude,
            sourceRaw = WeatherSnapshotSource.OPEN_METEO_ARCHIVE.rawValue,
            schemaVersion = 1,
            fetchedAtMillis = failedAtMillis,
            fetchStateRaw = WeatherSnapshotFetchState.FAILED.rawValue,
            lastError = error.toString(),
            nextRetryAtMillis = failedAtMillis + WeatherSnapshotSpec.FAILED_RETRY_BACKOFF_MILLIS,
        )
        database.weatherSnapshotDao().upsert(entity)
    }

    /**
     * Maps sourceRaw back to the first enum entry with an equal rawValue. An unknown value gives
     * null, which snapshot returns as it is.
     */
    private fun WeatherSnapshotEntity.toValue(): WeatherSnapshotValue? {
        val source = WeatherSnapshotSource.entries.firstOrNull { it.rawValue == sourceRaw } ?: return null
        return WeatherSnapshotValue(
            id,
            temperatureC,
            weatherCode,
            precipitationMm,
            source,
            fetchedAtMillis,
        )
    }
}
