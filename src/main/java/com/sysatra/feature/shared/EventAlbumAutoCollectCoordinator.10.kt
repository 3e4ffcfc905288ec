package com.sysatra.feature.shared

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.MePersonStore
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class EventAlbumCollectResult(
    val candidatesCollected: Int,
    val draftStatus: String,
    val blocked: Boolean,
    val blockedReason: String? = null,
    val requiresDeviceReview: Boolean = false,
)

data class EventAlbumAutoCollectCandidate(
    val entityKey: String,
    val seedLocalId: String?,
    val representativeLocalId: String,
    val memberLocalIds: List<String>,
    val memberSyncIds: Set<String>,
    val mediaKind: String,
    val representativeAssetCount: Int,
    val groupScore: Double,
    val rankInSameDay: Int = 1,
)

data class EventAlbumPreviewAsset(
    val localId: String,
    val uri: String,
    val contentKindRaw: String,
    val isScreenCapture: Boolean,
    val isVideo: Boolean,
)

data class EventAlbumAutoCollectIndexResult(
    val backlogAssets: Int,
    val recentAssets: Int,
    val indexedPeriods: Int,
    val materialized: Boolean,
)

data class EventAlbumAutoCollectDiagnostics(
    val minDraftAssets: Int,
    val maxCandidatesPerRun: Int,
    val forceIgnoreThresholds: Boolean,
    val candidateCount: Int,
    val stableLocalAssetCount: Int,
    val favoriteOnlyCount: Int,
    val screenshotCount: Int,
    val deviceReviewCount: Int,
    val indexedAssetUnitCount: Int,
    val indexedPeriodUnitCount: Int,
    val lastIndexedAtEpochSeconds: Int? = null,
)

@Singleton
class EventAlbumAutoCollectCoordinator(
    private val context: Context,
    private val database: SysaTraDatabase,
    private val mePersonStore: MePersonStore,
    private val authTokenStore: AuthTokenStore,
    private val scope: CoroutineScope,
) {
    private suspend fun fingerprintSyncIds(localIds: Collection<String>): Set<String> {
        // Ids that do not parse as Long are skipped silently, so they never reach the query.
        val mediaIds = localIds.mapNotNull { it.toLongOrNull() }
        val entities = withContext(Dispatchers.IO) {
            database.localAssetDao().getByMediaIdsSafe(mediaIds)
        }
        // Blank fingerprints count as unsynced and are excluded, and duplicate fingerprints
        // collapse into one entry.
        return entities
            .mapNotNull { it.serverFingerprintId?.takeIf(String::isNotBlank) }
            .toSet()
    }

    private suspend fun loadPreviewAssets(localIds: List<String>): List<EventAlbumPreviewAsset> {
        val mediaIds = localIds.mapNotNull { it.toLongOrNull() }
        val entities = withContext(Dispatchers.IO) {
            database.localAssetDao().getByMediaIdsSafe(mediaIds)
        }
        val assetsByLocalId = entities.associateBy { it.mediaId.toString() }
        // The result keeps the order of localIds; an id with no stored asset, or whose asset
        // should not surface as a new photo, is dropped rather than failing.
        return localIds.mapNotNull { localId ->
            val asset = assetsByLocalId[localId] ?: return@mapNotNull null
            if (!asset.shouldSurfaceAsNewPhoto()) return@mapNotNull null
            EventAlbumPreviewAsset(
                localId = localId,
                uri = asset.uri,
                contentKindRaw = asset.contentKindRaw,
                isScreenCapture = asset.contentKindRaw == "screenCapture" &&
                    !asset.userMarkedAsPhoto,
                isVideo = asset.contentKindRaw == "video",
            )
        }
    }

    private fun LocalAssetEntity.toIndexedInput(
        matchingPersonCount: Int = 0,
    ): EventAlbumAutoCollectCandidateFactory.IndexedAssetInput {
        return EventAlbumAutoCollectCandidateFactory.IndexedAssetInput(
            localId = mediaId.toString(),
            dateTakenMillis = dateTakenMillis,
            mediaKind = contentKindRaw,
            isScreenCapture = contentKindRaw == "screenCapture" && !userMarkedAsPhoto,
            faceCount = faceCount.coerceAtLeast(0),
            matchingPersonCount = matchingPersonCount,
            serverSyncId = serverFingerprintId?.takeIf(String::isNotBlank),
        )
    }

    // A name shared by several visible clusters maps to all of their ids, and a requested name
    // with no visible cluster is absent from the map.
    private suspend fun loadPersonClusterIdsByName(names: List<String>): Map<String, Set<String>> {
        val expected = names.toSet()
        return database.personClusterDao()
            .getVisible()
            .mapNotNull { cluster ->
                val name = PersonDisplayName.effective(cluster.displayName) ?: return@mapNotNull null
                if (name !in expected) {
                    null
                } else {
                    name to cluster.clusterId
                }
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, values) -> values.toSet() }
    }

    private suspend fun isMeConfigured(): Boolean {
        // Without a stored family there is no "me" to look up, so this reports false.
        val familyId = authTokenStore.getFamily()?.id ?: return false
        return !mePersonStore.mePersonId(familyId).isNullOrBlank()
    }

    // STARTED means at least one activity is visible, not merely that the process is alive.
    private fun isAppActive(): Boolean {
        return  ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    private fun isCharging(): Boolean {
        // Reads the sticky battery broadcast; no receiver is actually registered.
        val intent: Intent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        ) ?: return false
        // A missing status extra reads as -1 and counts as not charging, while a full battery that
        // is still plugged in counts as charging.
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
    }

    companion object
}
