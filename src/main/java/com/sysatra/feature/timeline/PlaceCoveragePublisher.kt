/*
 * Builds a place-coverage report from database counts, the geocoding queue and the scan-progress
 * state, and publishes it to the coverage store. refresh does the counting on the IO dispatcher
 * and hands the finished report to the store. At construction the instance also subscribes to the
 * library-index batch event bus, so each batch event triggers another refresh. The metadata and
 * content counts are clamped to one accessible total, so their pending figures are never negative.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.feature.common.ContentCoverage
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.MetadataCoverage
import com.sysatra.feature.common.PlaceCoverageReport
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.common.PlaceWorkCoverage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Reconciles the place-coverage report from the library index, the geocoding clusters and the
 * live geocoding queue, and publishes it to [PlaceCoverageStore]. The application runs [refresh]
 * at start-up; each index batch the library index reports refreshes it again.
 */
@Singleton
class PlaceCoveragePublisher @Inject constructor(
    private val database: SysaTraDatabase,
    private val store: PlaceCoverageStore,
    private val geocodingQueue: GeocodingQueue,
    private val scanProgressStore: LibraryScanProgressStore,
    private val mediaStoreRepository: MediaStoreRepository,
    private val analysisPreferences: LibraryAnalysisPreferences,
    private val eventBus: LibraryIndexBatchEventBus,
) {
    /**
     * This scope lives as long as the singleton; nothing in this class cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // collect runs each refresh to completion before taking the next event, so refreshes from
        // this subscription never overlap.
        scope.launch { eventBus.events.collect { refresh() } }
    }

    suspend fun refresh() {
        store.publish(withContext(Dispatchers.IO) { buildReport() })
    }

    private suspend fun buildReport(): PlaceCoverageReport {
        val assetDao = database.localAssetDao()
        val clusterDao = database.geocodingClusterDao()
        // MediaStore is the denominator when it answers; otherwise the indexed rows stand in.
        val accessibleTotal = mediaStoreRepository.countAccessibleMediaOrNull()?.total
            ?: assetDao.countAccessibleAssets()
        // Example: 100 accessible items and 120 confirmed rows give confirmed 100 and pending 0.
        val confirmed = assetDao.countPlaceMetadataConfirmed().coerceIn(0, accessibleTotal)
        val indexed = assetDao.countIndexed().coerceIn(0, accessibleTotal)
        // The same resolved count fills both resolvedClusterCount and namedClusterCount below.
        val resolvedClusters = clusterDao.countCurrentResolved(GeocodingClusterPolicy.CURRENT_VERSION)
        // This is a one-time read of the progress state, so contentRunning reflects the moment the
        // report is built.
        val progress = scanProgressStore.progress.value
        // footprintClassificationPending is fixed at 0, and clusterTotal is the size of every row
        // getAll returns.
        return PlaceCoverageReport(
            accessibleTotal = accessibleTotal,
            metadata = MetadataCoverage(
                accessibleTotal = accessibleTotal,
                confirmed = confirmed,
                pending = accessibleTotal - confirmed,
            ),
            content = ContentCoverage(
                accessibleTotal = accessibleTotal,
                current = indexed,
                pending = accessibleTotal - indexed,
            ),
            placeWork = PlaceWorkCoverage(
                geocodePending = clusterDao.countUnfinished(
                    GeocodingClusterPolicy.CURRENT_VERSION,
                    GeocodingClusterPolicy.MAX_ATTEMPTS,
                ),
                geocodeInFlight = geocodingQueue.geocodeInFlightCount(),
                footprintClassificationPending = 0,
                unrecognized = clusterDao.countTerminalFailed(GeocodingClusterPolicy.MAX_ATTEMPTS),
                clusterTotal = clusterDao.getAll().size,
                resolvedClusterCount = resolvedClusters,
                namedClusterCount = resolvedClusters,
            ),
            contentRunning = progress.isRunning,
        )
    }
}
