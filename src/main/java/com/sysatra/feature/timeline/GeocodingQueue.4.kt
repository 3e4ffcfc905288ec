package com.sysatra.feature.timeline

import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.LibraryIndexBatchEvent
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.core.model.RegeoPlaceMapper
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.RegeoBatchRetryException
import com.sysatra.core.network.RegeoBatchUnavailableException
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class GeocodingQueue @Inject constructor(
    private val repository: SysaTraRepository,
    private val database: SysaTraDatabase,
    private val eventBus: LibraryIndexBatchEventBus,
    private val geocodingResolver: PhotoGeocodingResolver,
    private val scope: CoroutineScope,
    private val clusters: GeocodingClusterBook,
) {
    // batchInFlight: media ids currently claimed by a regeo batch request.
    // serverAttempted: media ids that have been handed over to the server retry path.
    private val batchInFlight = mutableSetOf<Long>()
    private val serverAttempted = mutableSetOf<Long>()
    private val queueMutex = Mutex()
    private var batchBlockedUntilMs: Long = 0L
    private var batchEnabled: Boolean = true
    private var batchRequestCount: Int = 0
    private var batchClusterSent: Int = 0
    private var batchMediaSent: Int = 0
    private var batchFullPackCount: Int = 0
    private var batchClusterResolved: Int = 0
    private var batchClusterRetryable: Int = 0

    private suspend fun processBatchClaims(claims: List<GeocodingBatchClusterClaim>) {
        // Ids are de-duplicated across claims, so mediaCount counts each media once even if it
        // appears in two clusters.
        val batchMediaIds = claims.flatMap { it.mediaIds }.toSet()
        val items = claims.toRegeoBatchItems()
        val clusterCount = items.size
        val mediaCount = batchMediaIds.size
        val fullBatch = clusterCount >= 10
        // This check runs outside the try, so an empty or oversized claim list throws before any
        // counter moves or any request is sent. Those claims are not requeued by this method.
        require(clusterCount in 1..10) {
            "batch claim size $clusterCount exceeds max 10"
        }
        // Counters are bumped before the request, so the request number in the logs below matches
        // across the request, response and failure lines.
        batchRequestCount++
        batchClusterSent += clusterCount
        batchMediaSent += mediaCount
        if (fullBatch) batchFullPackCount++
        val packDetail =
            claims.joinToString(",") { it.clusterId }
        Log.i(
            TAG,
            "regeo batch request#$batchRequestCount clusters=$clusterCount media=$mediaCount " +
                "cluster_ids=$packDetail fullPack=$fullBatch max=10 " +
                "cumClusters=$batchClusterSent cumMedia=$batchMediaSent fullPacks=$batchFullPackCount",
        )
        try {
            val response = repository.searchRegeoBatch(items)
            // associateBy keeps only the last item when the response repeats a clusterId. A
            // cluster absent from the response later reads as status "missing".
            val byCluster = response.items.associateBy { it.clusterId }
            var resolved = 0
            var retryable = 0
            var serverMiss = 0
            claims.forEach { claim ->
                val placeDto = byCluster[claim.clusterId]?.takeIf { it.status == "resolved" }?.place
                val dto = placeDto
                if (dto != null) {
                    // The Chinese label is chosen whenever the default locale's language starts
                    // with "zh".
                    val label = RegeoPlaceMapper.resolvedPlace(dto, Locale.getDefault().language.startsWith("zh"))
                    if (label != null) {
                        resolved++
                        geocodingResolver.persistServerPlace(claim.latitude, claim.longitude, dto)
                        clusters.applyResolved(claim.clusterId, claim.latitude, claim.longitude, label)
                        // Trigger post-processing for the media of this cluster.
                        val ids = database.localAssetDao().mediaIdsInCluster(claim.clusterId)
                        if (ids.isNotEmpty()) eventBus.tryEmit(LibraryIndexBatchEvent.PostprocessBatch(ids))
                    } else {
                        clusters.noteUnresolved(claim.clusterId, claim.latitude, claim.longitude)
                    }
                    // In-flight ids are released here only for answered clusters. Failed items go
                    // to handleBatchItemFailure instead.
                    queueMutex.withLock { batchInFlight.removeAll(claim.mediaIds.toSet()) }
                    return@forEach
                }
                val batchItem = byCluster[claim.clusterId]
                val batchStatus = batchItem?.status ?: "missing"
                when (classifyRegeoBatchItemStatus(batchStatus)) {
                    RegeoBatchItemDisposition.ServerMiss -> serverMiss++
                    else -> retryable++
                }
                logUnresolvedCluster(batchRequestCount, claim, batchStatus)
                handleBatchItemFailure(claim, batchStatus)
            }
            batchClusterResolved += resolved
            batchClusterRetryable += retryable
            Log.i(
                TAG,
                "regeo batch response#$batchRequestCount items=${response.items.size} " +
                    "resolved=$resolved retryable=$retryable serverMiss=$serverMiss " +
                    "cumResolved=$batchClusterResolved cumRetryable=$batchClusterRetryable cumMedia=$batchMediaSent",
            )
        } catch (e: RegeoBatchUnavailableException) {
            Log.w(TAG, "regeo batch unavailable#$batchRequestCount code=${e.statusCode} cluster_ids=$packDetail; fallback platform")
            batchEnabled = false
            batchBlockedUntilMs = System.currentTimeMillis() +
                regeoBatchRetryDelaySeconds(null, unavailable = true) * 1_000L
            requeueClaimed(batchMediaIds)
            // Batch mode turns back on after the same delay used for batchBlockedUntilMs. The
            // worker is then restarted, since nothing else reopens the batch path.
            scope.launch {
                delay(regeoBatchRetryDelaySeconds(null, unavailable = true) * 1_000L)
                batchEnabled = true
                ensureBatchWorker()
            }
        } catch (e: RegeoBatchRetryException) {
            val delaySeconds = regeoBatchRetryDelaySeconds(e.retryAfterSeconds)
            Log.i(
                TAG,
                "regeo batch retryable#$batchRequestCount code=${e.statusCode} " +
                    "retryAfter=${e.retryAfterSeconds} delaySec=$delaySeconds " +
                    "clusters=$clusterCount media=$mediaCount cluster_ids=$packDetail",
            )
            claims.forEach { logUnresolvedCluster(batchRequestCount, it, "http_${e.statusCode}") }
            // Seconds become an absolute wall-clock deadline. For example, 30 s at now=1_000 ms
            // gives 31_000 ms.
            batchBlockedUntilMs = System.currentTimeMillis() + delaySeconds * 1_000L
            requeueClaimed(batchMediaIds)
        } catch (e: Throwable) {
            Log.w(TAG, "regeo batch failed#$batchRequestCount cluster_ids=$packDetail: ${e.message}")
            claims.forEach { logUnresolvedCluster(batchRequestCount, it, "error") }
            // Mark the batch media as server-attempted and hand them to the server retry path.
            batchBlockedUntilMs =
                System.currentTimeMillis() + 5_000L
            requeueClaimed(batchMediaIds)
            queueMutex.withLock { serverAttempted.addAll(batchMediaIds) }
            scheduleServerRetry(batchMediaIds)
        }
    }

    internal companion object {
        const val TAG = "GeocodingQueue"
    }

}
