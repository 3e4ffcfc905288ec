package com.sysatra.feature.timeline

import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.LibraryIndexBatchEvent
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.core.network.SysaTraRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.collections.ArrayDeque

@Singleton
class GeocodingQueue @Inject constructor(
    private val database: SysaTraDatabase,
    private val enricher: LocalAssetGeocodingEnricher,
    private val geocodingResolver: PhotoGeocodingResolver,
    private val repository: SysaTraRepository,
    private val eventBus: LibraryIndexBatchEventBus
) {
    private val clusters = GeocodingClusterBook(database)

    /**
     * SupervisorJob keeps one failed child, such as a single enqueue, from cancelling the scope
     * and, with it, the event collector started in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val queueMutex = Mutex()
    private val queue = ArrayDeque<Long>()
    private val batchInFlight = linkedSetOf<Long>()
    private val serverAttempted = linkedSetOf<Long>()
    private val serverMissMediaIds = linkedSetOf<Long>()
    private var platformWorkerJob: Job? = null
    private var batchWorkerJob: Job? = null
    private var batchEnabled = true
    private var batchBlockedUntilMs: Long = 0L
    private var backoffUntilMs: Long = 0L
    private var lastBatchStartedAtMs: Long = 0L
    private var lowPriorityPaused: Boolean = false
    private var batchClusterResolved = 0
    private var batchClusterRetryable = 0
    private var batchClusterSent = 0
    private var batchFullPackCount = 0
    private var batchMediaSent = 0
    private var batchRequestCount = 0
    private var throttledCount = 0

    init {
        // Collects for the whole life of this singleton. Each handler is wrapped in runCatching,
        // so a failure is logged and later events are still handled.
        scope.launch {
            eventBus.events.collect { event ->
                when (event) {
                    is LibraryIndexBatchEvent.ClustersFinished ->
                        runCatching { replenishClusters() }.onFailure { error ->
                            Log.w(TAG, "replenish clusters failed", error)
                        }
                    is LibraryIndexBatchEvent.Finished ->
                        runCatching { refillUnfinishedNow() }.onFailure { error ->
                            Log.w(TAG, "refill unfinished failed", error)
                        }
                    else -> Unit
                }
            }
        }
    }

    /** 将缺坐标的照片绑定到坐标簇，并把待处理媒体插到低优先级队列队头。 */
    suspend fun replenishClusters() {
        val bound = clusters.bindMissingGpsClusters()
        if (bound > 0) {
            Log.i(TAG, "bound gps clusters photos=$bound")
        }
        val mediaIds = clusters.prepareQueue()
        if (mediaIds.isEmpty()) return
        enqueueLowPriorityNow(mediaIds, atFront = true)
    }

    /**
     * Returns the count from enqueueLowPriorityNow, or 0 when prepareQueue yields nothing.
     */
    private suspend fun refillUnfinishedNow(): Int {
        clusters.bindMissingGpsClusters()
        val mediaIds = clusters.prepareQueue()
        if (mediaIds.isEmpty()) return 0
        // 补漏任务插到队头。
        return enqueueLowPriorityNow(mediaIds, atFront = true)
    }

    fun enqueueManualRetry(mediaIds: Collection<Long>) {
        if (mediaIds.isEmpty()) return
        // Fire-and-forget: this returns before the ids are queued, so callers cannot rely on them
        // being in the queue yet.
        scope.launch {
            // 手动重试插到队头。
            val inserted = enqueueLowPriorityNow(mediaIds, atFront = true)
            if (inserted > 0) {
                // Logs only when something was inserted, and shows at most MEDIA_ID_LOG_PREVIEW
                // ids.
                Log.d(
                    TAG,
                    "enqueue manual retry inserted=$inserted mediaIds=${mediaIds.take(MEDIA_ID_LOG_PREVIEW).joinToString(",")}"
                )
            }
        }
    }

    /** 填充低优先级 batch 队列。 */
    fun enqueueLowPriorityPending(
        mediaIds: Collection<Long>,
        atFront: Boolean = false
    ) {
        // Empty input returns at once without launching a coroutine.
        if (mediaIds.isEmpty()) return
        scope.launch {
            enqueueLowPriorityNow(
                mediaIds = mediaIds,
                atFront = atFront
            )
        }
    }

    companion object {
        private const val TAG = "GeocodingQueue"
        private const val MEDIA_ID_LOG_PREVIEW = 3

        /**
         * Example: ids [4, 8, 15, 16] give "mediaCount=4 mediaIds=[4,8,15,…]". Three or fewer ids
         * get no ellipsis, and an empty list gives "mediaCount=0 mediaIds=[]".
         */
        private fun formatMediaIdsForLog(mediaIds: List<Long>): String {
            val preview = mediaIds.take(MEDIA_ID_LOG_PREVIEW).joinToString(",")
            val suffix = if (mediaIds.size > MEDIA_ID_LOG_PREVIEW) ",…" else ""
            return "mediaCount=${mediaIds.size} mediaIds=[$preview$suffix]"
        }
    }
}
