/*
 * Maintains reverse-geocoding cluster rows keyed by a seven-character geohash. GPS-tagged assets
 * get that geohash as their cluster id, each id gets a row seeded from names already on its
 * assets, and geocoder results or platform labels are merged into the row's per-language names
 * JSON. prepareQueue binds clusters, runs a one-time version bump and a per-language name recopy,
 * then hands out one representative media id per unfinished cluster. The outcome methods cap
 * automatic attempts at 5, and allowManualRetry grants up to two user retries. Names flow back to
 * assets unless a session place or a user city protects them.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.GeocodingClusterEntity
import com.sysatra.core.database.Geohash
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.RegeoPlaceMapper
import java.util.Locale

/**
 * Book of reverse-geocoding clusters: assigns geohash clusters to GPS assets, and merges adopted
 * platform labels into the same cluster rows as engine results.
 */
class GeocodingClusterBook(
    private val database: SysaTraDatabase,
) {
    /**
     * Per-instance flag, so the revive pass runs once per GeocodingClusterBook instance, not once
     * per database.
     */
    private var revived = false
    /**
     * Language tag last used to recopy names to photos; null forces the first prepareQueue call to
     * recopy.
     */
    private var syncedLanguage: String? = null

    /** Repeats cluster assignment and row seeding for up to [BIND_ROUNDS] rounds until nothing changes. */
    suspend fun bindMissingGpsClusters(): Int {
        // Counts only assets that received a cluster id; seeded rows are not added, they only keep
        // the loop going.
        var updated = 0
        repeat(BIND_ROUNDS) {
            val changed = assignMissingClusterIds()
            val seeded = ensureClusterRows()
            updated += changed
            // Stops early once a round neither tags assets nor seeds rows; otherwise at most 8
            // rounds of up to 2,000 assets each run, so one call touches at most 16,000 assets.
            if (changed == 0 && seeded == 0) return updated
        }
        return updated
    }

    /** Seeds and refreshes cluster rows, then returns a representative media id for each unfinished cluster. */
    suspend fun prepareQueue(limitClusters: Int = REPLENISH_LIMIT): List<Long> {
        // Binding runs first so newly tagged assets already have cluster rows before the revive
        // and recopy passes read them.
        bindMissingGpsClusters()
        reviveExistingNamesOnce()
        syncCopiesIfLanguageChanged()
        // The literals 3 and 5 match the version and attempt cap used below. Clusters whose asset
        // has no representative media id are silently dropped, so the list can be shorter than
        // limitClusters.
        return database.geocodingClusterDao()
            .unfinished(3, 5, limitClusters)
            .mapNotNull { cluster ->
                database.localAssetDao().representativeMediaId(cluster.id)
            }
    }

    /**
     * Merges one geocoder result into the cluster's existing names under a language key, decides
     * whether a finer lookup is still needed, then writes the row and copies names to member
     * photos.
     */
    suspend fun applyResolved(
        clusterId: String,
        latitude: Double,
        longitude: Double,
        place: RegeoPlaceMapper.ResolvedPlace,
        locale: Locale = Locale.getDefault(),
    ) {
        val dao = database.geocodingClusterDao()
        val previous = dao.get(clusterId)
        // Parsing the previous JSON keeps names stored for other languages instead of overwriting
        // them.
        val existing = GeocodingClusterNames.parse(previous?.namesJson)
        val currentLanguageIsChinese = locale.language.startsWith("zh")
        val names = existing.withPlace(
            language = GeocodingClusterNames.languageKey(place.nameLanguage, currentLanguageIsChinese),
            place = place,
        )

        // The check reads back through the merged names in the caller's locale, so earlier results
        // can fill levels this place lacks.
        val needsMore = GeocodingClusterPolicy.needsStreetLevelRegeocode(
            locality = names.locality(locale),
            subAdministrativeArea = names.subAdministrativeArea(locale),
            administrativeArea = names.administrativeArea(locale),
            country = names.country(locale),
            isoCountryCode = place.isoCountryCode,
        )
        // Attempts grow only when more detail is needed. For example, 4 previous attempts plus a
        // needsMore result gives 5, which is exhausted, so the version becomes 3. With 2 attempts
        // and no need, the count stays 2.
        val nextAttempts = (previous?.geocodingAttempts ?: 0) + if (needsMore) 1 else 0
        val exhausted = nextAttempts >= 5
        val entity = GeocodingClusterEntity(
            id = clusterId,
            centerLatitude = latitude,
            centerLongitude = longitude,
            geocodingState = "resolved",
            geocodingAttempts = nextAttempts.coerceAtMost(5),
            manualAttempts = previous?.manualAttempts ?: 0,
            geocodingVersion = if (needsMore && !exhausted) {
                // Marks the row for another street-level lookup while keeping its resolved names.
                GeocodingClusterPolicy.versionThatNeedsRegeocode()
            } else {
                3
            },
            isoCountryCode = place.isoCountryCode,
            namesJson = names.toJson(),
            geocodedAtMillis = System.currentTimeMillis(),
        )
        dao.upsert(entity)
        // Runs after the upsert, using the freshly merged names rather than re-reading the row.
        copyToPhotos(entity, names, locale)
    }

    /**
     * Records a failed lookup. Existing names and country code are kept, and the policy decides
     * state and version from the incremented attempt count.
     */
    suspend fun noteUnresolved(
        clusterId: String,
        latitude: Double,
        longitude: Double,
    ) {
        val dao = database.geocodingClusterDao()
        val previous = dao.get(clusterId)
        val names = GeocodingClusterNames.parse(previous?.namesJson)
        // Checked in the default locale. A row that already has a displayable name is treated as
        // resolved, so a later failure does not demote it.
        val hasUsableName = names.display(Locale.getDefault()) != null
        // The stored count is capped at 5, but the uncapped value is what the policy sees.
        val nextAttempts = (previous?.geocodingAttempts ?: 0) + 1
        val decision = GeocodingClusterPolicy.decide(
            state = if (hasUsableName) "resolved" else previous?.geocodingState ?: "pending",
            attempts = nextAttempts,
            hasDisplayablePlace = hasUsableName,
            version = previous?.geocodingVersion ?: 3,
        )
        dao.upsert(
            GeocodingClusterEntity(
                id = clusterId,
                centerLatitude = latitude,
                centerLongitude = longitude,
                geocodingState = decision.state,
                geocodingAttempts = nextAttempts.coerceAtMost(5),
                manualAttempts = previous?.manualAttempts ?: 0,
                geocodingVersion = decision.version,
                isoCountryCode = previous?.isoCountryCode,
                namesJson = previous?.namesJson ?: "{}",
                geocodedAtMillis = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Forces the cluster into the failed state with attempts at the cap. An existing center is
     * kept in preference to the passed coordinates.
     */
    suspend fun noteTerminal(
        clusterId: String,
        latitude: Double,
        longitude: Double,
    ) {
        val dao = database.geocodingClusterDao()
        val previous = dao.get(clusterId)
        dao.upsert(
            GeocodingClusterEntity(
                id = clusterId,
                centerLatitude = previous?.centerLatitude ?: latitude,
                centerLongitude = previous?.centerLongitude ?: longitude,
                geocodingState = "failed",
                geocodingAttempts = 5,
                manualAttempts = previous?.manualAttempts ?: 0,
                geocodingVersion = 3,
                isoCountryCode = previous?.isoCountryCode,
                namesJson = previous?.namesJson ?: "{}",
                geocodedAtMillis = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Assets without coordinates or any place label are skipped. A missing cluster id is derived
     * the same way assignMissingClusterIds derives it.
     */
    suspend fun adoptPlatformAsset(entity: LocalAssetEntity) {
        val latitude = entity.latitude ?: return
        val longitude = entity.longitude ?: return
        val clusterId = entity.placeClusterId ?: Geohash.encode(latitude, longitude, 7)
        // The cluster display name wins over the asset's place name and becomes the display field
        // of the synthetic place.
        val display = entity.placeClusterDisplayName ?: entity.placeName ?: return
        val locale = Locale.getDefault()
        applyResolved(
            clusterId = clusterId,
            latitude = latitude,
            longitude = longitude,
            place = RegeoPlaceMapper.ResolvedPlace(
                entity.placeName,
                display,
                null,
                null,
                null,
                null,
                GeocodingClusterNames.languageKey(null, locale.language.startsWith("zh")),
            ),
        )
    }

    /** A user-requested retry bypasses the automatic attempt cap, but is limited to two per cluster. */
    suspend fun allowManualRetry(entity: LocalAssetEntity): Boolean {
        // Returns false, with no write, for assets without coordinates or clusters that already
        // used both manual retries.
        val latitude = entity.latitude ?: return false
        val longitude = entity.longitude ?: return false
        val clusterId = entity.placeClusterId ?: Geohash.encode(latitude, longitude, 7)
        val dao = database.geocodingClusterDao()
        val previous = dao.get(clusterId)
        val manualAttempts = previous?.manualAttempts ?: 0
        if (manualAttempts >= 2) return false
        val current = dao.get(clusterId)
        val centerPoint = Geohash.decodeCenter(clusterId)
        // When no row exists, a pending row centered on the geohash cell is built so the retry
        // still has something to mark.
        val center = current ?: GeocodingClusterEntity(
            id = clusterId,
            centerLatitude = centerPoint.first,
            centerLongitude = centerPoint.second,
            geocodingState = "pending",
        )
        // Setting state to resolved with the re-lookup version hands the cluster back to the
        // normal queue without touching geocodingAttempts.
        dao.upsert(
            center.copy(
                geocodingState = "resolved",
                manualAttempts = manualAttempts + 1,
                // Keep the automatic-attempt counter intact, but mark the cluster
                // for one more street-level lookup.
                geocodingVersion = GeocodingClusterPolicy.versionThatNeedsRegeocode(),
            ),
        )
        return true
    }

    /**
     * Tags up to ASSIGN_LIMIT GPS assets lacking a cluster id with their seven-character geohash
     * and returns how many were tagged.
     */
    private suspend fun assignMissingClusterIds(): Int {
        val missing = database.localAssetDao().gpsMissingClusterId(ASSIGN_LIMIT)
        missing.forEach { asset ->
            database.localAssetDao().updatePlaceClusterId(
                mediaId = asset.mediaId,
                clusterId = Geohash.encode(asset.latitude, asset.longitude, 7),
            )
        }
        return missing.size
    }

    /**
     * Creates rows for cluster ids that assets reference but that have no row yet, seeding names
     * from labels already on those assets.
     */
    private suspend fun ensureClusterRows(): Int {
        val assetDao = database.localAssetDao()
        val clusterIds = assetDao.clusterIdsMissingRow(ASSIGN_LIMIT)
        clusterIds.forEach { clusterId ->
            val center = Geohash.decodeCenter(clusterId)
            val display = assetDao.anyClusterDisplayName(clusterId)
            val nickname = assetDao.anyPlaceNameInCluster(clusterId)
            // Seeding is decided from whichever label exists, preferring the cluster display name.
            val decision = GeocodingClusterPolicy.seedExisting(display ?: nickname)
            val languageKey = GeocodingClusterNames.languageKey(null, Locale.getDefault().language.startsWith("zh"))
            // Each missing label falls back to the other, so one stored label fills both name
            // fields. With neither, empty names are stored.
            val names = if (display != null || nickname != null) {
                GeocodingClusterNames().withPlace(
                    language = languageKey,
                    place = RegeoPlaceMapper.ResolvedPlace(
                        nickname ?: display,
                        display ?: nickname,
                        null,
                        null,
                        null,
                        "CN",
                    ),
                )
            } else {
                GeocodingClusterNames()
            }
            database.geocodingClusterDao().upsert(
                GeocodingClusterEntity(
                    id = clusterId,
                    centerLatitude = center.first,
                    centerLongitude = center.second,
                    geocodingState = decision.state,
                    geocodingVersion = decision.version,
                    namesJson = names.toJson(),
                ),
            )
        }
        return clusterIds.size
    }

    /**
     * Re-examines resolved rows that are at version 3 or above and still under the attempt cap.
     * Those whose names lack street-level or county detail get the re-lookup version.
     */
    private suspend fun reviveExistingNamesOnce() {
        if (revived) return
        // Set before the loop, so a failure partway through is not retried by this instance.
        revived = true
        val locale = Locale.getDefault()
        database.geocodingClusterDao().getAll().forEach { cluster ->
            if (
                cluster.geocodingState != "resolved" ||
                cluster.geocodingVersion < 3 ||
                cluster.geocodingAttempts >= 5
            ) return@forEach
            val names = GeocodingClusterNames.parse(cluster.namesJson)
            val needsMore = GeocodingClusterPolicy.needsStreetLevelRegeocode(
                locality = names.locality(locale),
                subAdministrativeArea = names.subAdministrativeArea(locale),
                administrativeArea = names.administrativeArea(locale),
                country = names.country(locale),
                isoCountryCode = cluster.isoCountryCode,
            ) || GeocodingClusterPolicy.needsCountyUnderPrefecture(
                locality = names.locality(locale),
                subAdministrativeArea = names.subAdministrativeArea(locale),
                administrativeArea = names.administrativeArea(locale),
                country = names.country(locale),
                isoCountryCode = cluster.isoCountryCode,
            )
            if (needsMore) {
                // Resolved rows keep their state and names; only the version is raised so they are looked up again.
                database.geocodingClusterDao().upsert(
                    cluster.copy(geocodingVersion = GeocodingClusterPolicy.versionThatNeedsRegeocode()),
                )
            }
        }
    }

    /**
     * Recopies every cluster's names to photos when the default locale's language tag differs from
     * the last sync, so photos show names in the new language.
     */
    private suspend fun syncCopiesIfLanguageChanged() {
        val language = Locale.getDefault().toLanguageTag()
        if (syncedLanguage == language) return
        syncedLanguage = language
        val locale = Locale.getDefault()
        database.geocodingClusterDao().getAll().forEach { cluster ->
            val names = GeocodingClusterNames.parse(cluster.namesJson)
            // Clusters with neither a display name nor a locality in this locale are skipped,
            // because copyToPhotos would return early for them anyway.
            if (names.display(locale) != null || names.locality(locale) != null) {
                copyToPhotos(cluster, names, locale)
            }
        }
    }

    /** Copy the cluster names only into photos without a session place or a user-entered city. */
    private suspend fun copyToPhotos(
        cluster: GeocodingClusterEntity,
        names: GeocodingClusterNames,
        locale: Locale,
    ) {
        // The locality is preferred as the stored name, falling back to the display name. If
        // neither exists, nothing is copied.
        val stored = names.locality(locale) ?: names.display(locale) ?: return
        // The cached name prefers the display name, so the two fields can differ. For example,
        // locality "A" and display "A, B" give cached "A, B" and stored "A".
        val cached = names.display(locale) ?: stored
        // Loaded once per call rather than per photo.
        val manualAssetIds = protectedMediaIds()
        database.localAssetDao().mediaIdsInCluster(cluster.id).forEach { mediaId ->
            if (mediaId in manualAssetIds) return@forEach
            val recognition = database.placeRecognitionDao().get(mediaId)
            // Blank or whitespace-only user cities count as empty, so those photos are still
            // overwritten.
            if (recognition?.userCity?.trim().isNullOrEmpty()) {
                database.localAssetDao().updatePlaceNames(mediaId, cached, stored)
            }
        }
    }

    /**
     * Session asset references that do not parse as a Long are dropped and cannot protect any
     * photo.
     */
    private suspend fun protectedMediaIds(): Set<Long> {
        return database.sessionAssetPlaceDao()
            .getAll()
            .mapNotNull { it.assetRef.toLongOrNull() }
            .toSet()
    }

    /**
     * ASSIGN_LIMIT bounds each query in the binding rounds, REPLENISH_LIMIT is the default queue
     * size, and BIND_ROUNDS caps the binding loop.
     */
    private companion object {
        const val ASSIGN_LIMIT = 2_000
        const val REPLENISH_LIMIT = 50
        const val BIND_ROUNDS = 8
    }
}
