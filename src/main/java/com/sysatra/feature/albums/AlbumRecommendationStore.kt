/*
 * Saves which album suggestions were dismissed in a Preferences DataStore, and builds home-screen
 * suggestions from local asset rows. homeRecommendations reads the dismissed set and loads
 * candidate rows from the DAO. It lets the place rule and the recent rule each produce at most one
 * suggestion, then removes dismissed keys and truncates to limit. dismiss and restore rewrite the
 * whole set inside a DataStore edit, so later calls to dismissedKeys see the change.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.GeocodingGridKey
import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.LocalAssetRuleMatchProjection
import com.sysatra.core.database.ruleMatchCandidateMinDateTakenMillis
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so there is one DataStore per file name in the process;
 * preferencesDataStore allows only one active instance per file.
 */
internal val Context.recommendationDataStore: DataStore<Preferences> by preferencesDataStore(name = "album_ai_recommendations")

/**
 * 持久化相册建议的忽略状态，并生成首页推荐。
 *
 * 相册推荐只源自本地 Room 数据（[LocalAssetDao] 与地理编码缓存），
 * 不调用任何远程能力。
 *
 * 已忽略建议的 [AIAlbumRecommendation.stableKey] 以 DataStore 里的字符串集合保存，
 * 忽略一条后不再出现。
 */
@Singleton
class AlbumRecommendationStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
) {
    // When the key is absent, the set reads as empty through orEmpty in every accessor.
    private val dismissedKey = stringSetPreferencesKey("dismissed_stable_keys")

    /** 读取当前已忽略的 stableKey 集合。 */
    suspend fun dismissedKeys(): Set<String> =
        context.recommendationDataStore.data
            .map { it[dismissedKey].orEmpty() }
            .first()

    /** 忽略一条推荐。[reason] 不影响持久化。 */
    suspend fun dismiss(stableKey: String, reason: RecommendationDismissReason) {
        // edit runs as one atomic read-modify-write, so concurrent dismiss and restore calls do
        // not lose each other's updates.
        context.recommendationDataStore.edit { prefs ->
            val current = prefs[dismissedKey].orEmpty().toMutableSet()
            // The value is a set, so dismissing the same key twice leaves a single entry.
            current += stableKey
            prefs[dismissedKey] = current
        }
    }

    /** 撤销忽略：把 stableKey 从忽略集合中移除。 */
    suspend fun restore(stableKey: String) {
        context.recommendationDataStore.edit { prefs ->
            val current = prefs[dismissedKey].orEmpty().toMutableSet()
            // Removing a key that was never dismissed leaves the set unchanged.
            current -= stableKey
            prefs[dismissedKey] = current
        }
    }

    /** 首页最多返回 [limit] 条推荐（纯规则），已忽略的会被过滤。 */
    suspend fun homeRecommendations(limit: Int = 6): List<AIAlbumRecommendation> {
        // The dismissed set is a snapshot taken before the query; a dismiss that lands after this
        // read is not filtered in this call.
        val dismissed = dismissedKeys()
        val records = database.localAssetDao().getRuleMatchCandidatesSince(
            1200,
            ruleMatchCandidateMinDateTakenMillis(),
        )
        // Returning early skips every geocoding cache lookup when there is nothing to group.
        if (records.isEmpty()) return emptyList()

        val candidates = mutableListOf<AIAlbumRecommendation>()
        // Place goes before recent, so with limit = 1 the place suggestion wins when both exist;
        // at most two candidates ever exist here.
        placeRecommendation(records, database)?.let(candidates::add)
        recentRecommendation(records)?.let(candidates::add)

        // Filtering before take keeps dismissed items from using up slots; a negative limit makes
        // take throw IllegalArgumentException.
        return candidates
            .filter { it.stableKey !in dismissed }
            .take(limit)
    }

    /** “固定地点聚类”建议：某地点积累 >= 8 张照片。 */
    private suspend fun placeRecommendation(
        records: List<LocalAssetRuleMatchProjection>,
        database: SysaTraDatabase,
    ): AIAlbumRecommendation? {
        val geodao = database.geocodingCacheDao()
        val groups = records
            .mapNotNull { record ->
                val lat = record.latitude ?: return@mapNotNull null
                val lng = record.longitude ?: return@mapNotNull null
                val grid = gridKey(lat, lng)
                // Only cached geocoding entries are read; rows without coordinates, or whose grid
                // cell has neither locality nor adminArea, are dropped.
                val locality = geodao.get(grid)?.locality
                    ?: geodao.get(grid)?.adminArea
                    ?: return@mapNotNull null
                locality to record
            }
            .groupBy({ it.first }, { it.second })

        // The largest group wins, and on a tie the first place seen wins. Example: 10 photos in A
        // and 7 in B gives A, and 10 ≥ 8 passes.
        val hit = groups.entries.maxByOrNull { it.value.size } ?: return null
        if (hit.value.size < 8) return null

        // Newest photos come first.
        val mediaIds = hit.value.sortedByDescending { it.dateTakenMillis }.map { it.mediaId }
        // The key derives from the place name's String.hashCode, which is deterministic, so
        // dismissing a place hides it across runs.
        return AIAlbumRecommendation(
            stableKey = "place:${hit.key.hashCode()}",
            copy = AlbumRecommendationCopy.Place(hit.key, mediaIds.size),
            matchingMediaIds = mediaIds,
            parseDescription = "你在${hit.key}拍了 ${mediaIds.size} 张，要不要做一本主题相册？",
        )
    }

    /** 最近拍摄：28 天内累计 >= 12 张拼成一本时光相册。 */
    private fun recentRecommendation(
        records: List<LocalAssetRuleMatchProjection>,
    ): AIAlbumRecommendation? {
        // 28 days is 2,419,200,000 ms before now; rows taken at or after that instant count.
        val window = System.currentTimeMillis() - 28L * 24 * 60 * 60 * 1000
        val recent = records.filter { it.dateTakenMillis >= window }
        if (recent.size < 12) return null
        val mediaIds = recent.sortedByDescending { it.dateTakenMillis }.map { it.mediaId }
        // The key is fixed, so one dismissal hides this suggestion even as its photo count
        // changes.
        return AIAlbumRecommendation(
            stableKey = "time:28d",
            copy = AlbumRecommendationCopy.RecentMonth(mediaIds.size),
            matchingMediaIds = mediaIds,
            parseDescription = "最近 4 周拍了 ${mediaIds.size} 张，要不要汇成一本？",
        )
    }

    // Must produce the same key format the geocoding cache was filled with, or every lookup
    // misses.
    private fun gridKey(lat: Double, lon: Double): String = GeocodingGridKey.key(lat, lon)
}
