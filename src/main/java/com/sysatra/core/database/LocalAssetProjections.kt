/*
 * Builds fixed column lists for narrow row reads, a chunker that keeps `IN (...)` lists under a
 * bind-variable limit, a pager for rows with BLOB columns, and the age cutoff for rule-match
 * candidates. The `Safe` DAO extensions split their id list with `chunkForRoomInClause`, run one
 * DAO call per chunk, and join the results in chunk order. The BLOB readers also page each chunk
 * through `loadBlobPaged`. `upsertKeepingPlaceNames` is the one helper that reads and writes
 * inside a single transaction.
 */
package com.sysatra.core.database

import androidx.room.withTransaction

/**
 * Raw string, so the newlines and indentation stay in the text; SQL reads them as whitespace
 * between the comma-separated column names.
 */
const val LOCAL_ASSET_GRID_PROJECTION_COLUMNS = """
    mediaId, uri, dateTakenMillis, server_fingerprint_id, burst_group_id, burst_representative,
    duplicate_group_id, duplicate_representative, user_hidden_at, printed_at, print_source_raw,
    content_kind_raw, is_live_photo, latitude, longitude, duration_ms
"""

const val LOCAL_ASSET_TIMELINE_PROJECTION_COLUMNS = """
    mediaId, dateTakenMillis, duplicate_group_id, duplicate_representative, burst_group_id,
    burst_representative, should_fold, content_kind_raw, user_content_kind_locked,
    user_marked_as_photo, user_override_raw,
    latitude, longitude, fold_reasons_json, user_hidden_at, server_fingerprint_id, printed_at,
    is_blurry, has_closed_eyes, indexed_at, width, height, vision_top_labels_json, face_count,
    is_favorite, is_live_photo
"""

const val LOCAL_ASSET_CATALOG_GROUP_PROJECTION_COLUMNS = """
    mediaId, burst_group_id, duplicate_group_id
"""

const val LOCAL_ASSET_RULE_MATCH_PROJECTION_COLUMNS = """
    mediaId, dateTakenMillis, latitude, longitude, face_count, content_kind_raw, document_score,
    user_hidden_at, user_marked_as_photo, should_fold, indexed_at, width, height, printed_at,
    place_name, place_cluster_display_name, server_fingerprint_id, memory_score, vision_top_labels_json
"""

const val LOCAL_ASSET_PERSON_PHOTO_PROJECTION_COLUMNS = """
    mediaId, uri, dateTakenMillis, width, height, place_name, place_cluster_display_name,
    latitude, longitude
"""

const val LOCAL_ASSET_UNSEEN_DATE_PROJECTION_COLUMNS = """
    mediaId, indexed_at, dateTakenMillis
"""

/**
 * Column names here must match the fields the matching projection type maps, or Room cannot fill
 * them.
 */
const val LOCAL_ASSET_SCAN_COMPLETION_PROJECTION_COLUMNS = """
    mediaId, duplicate_group_id, should_fold, content_kind_raw, user_marked_as_photo,
    user_override_raw, width, height, printed_at, is_blurry, has_closed_eyes
"""

/** SQLite / Room `IN (...)` 参数上限，分块后再查询避免 too many SQL variables。 */
const val ROOM_IN_CLAUSE_CHUNK_SIZE = 500

/** 含 BLOB 列的分页加载：每页行数，超过后续翻页。 */
const val ROOM_BLOB_PAGE_SIZE = 64

/** 含 BLOB 列的 IN 子查询分块大小（比纯标量小，避免单块内存过大）。 */
const val ROOM_BLOB_IN_CHUNK_SIZE = 24

/**
 * 读取包含 BLOB 的行时，每页限制行数，避免一次性 Cursor 占用过多内存。
 */
internal suspend fun <T> loadBlobPaged(
    pageSize: Int = ROOM_BLOB_PAGE_SIZE,
    loadPage: suspend (limit: Int, offset: Int) -> List<T>,
): List<T> {
    // Collects every page in load order; the caller's query must order rows stably, or offset
    // paging can skip or repeat rows.
    val result = mutableListOf<T>()
    var offset = 0
    while (true) {
        // With pageSize 64 and 150 rows, the loads are (64,0), (64,64) and (64,128). The third
        // returns 22 rows and stops the loop through the short-page check.
        val page = loadPage(pageSize, offset)
        // Needed when the row count is an exact multiple of pageSize: with 128 rows, the third
        // load returns nothing and ends the loop here.
        if (page.isEmpty()) break
        result += page
        if (page.size < pageSize) break
        // Advances by the rows actually read, which equals pageSize at this point because short
        // pages have already exited.
        offset += page.size
    }
    return result
}

/**
 * An empty list yields no chunks, so callers issue no query at all instead of one with an empty
 * `IN ()`. 1,200 ids give chunks of 500, 500 and 200. `chunked` throws if chunkSize is not
 * positive.
 */
internal fun <T> chunkForRoomInClause(
    ids: List<T>,
    chunkSize: Int = ROOM_IN_CLAUSE_CHUNK_SIZE,
): List<List<T>> =
    if (ids.isEmpty()) emptyList() else ids.chunked(chunkSize)

private const val MILLIS_PER_DAY = 86_400_000L

/**
 * 730 days × 86,400,000 ms gives a window of 63,072,000,000 ms.
 */
private const val RULE_MATCH_CANDIDATE_MAX_AGE_DAYS = 730L

/** 规则匹配候选照片的最大年龄（毫秒）；更早拍摄的照片不参与匹配。 */
const val RULE_MATCH_CANDIDATE_MAX_AGE_MILLIS: Long = RULE_MATCH_CANDIDATE_MAX_AGE_DAYS * MILLIS_PER_DAY

/** 规则匹配单次扫描的候选行上限。 */
const val RULE_MATCH_CANDIDATE_SCAN_LIMIT: Int = 2500

/** 首页推荐使用的候选行上限。 */
const val RULE_MATCH_HOME_RECOMMENDATION_SCAN_LIMIT: Int = 1200

/**
 * Clamped at zero, so a clock earlier than the window (nowMillis = 1,000) yields 0 rather than a
 * negative bound.
 */
fun ruleMatchCandidateMinDateTakenMillis(nowMillis: Long = System.currentTimeMillis()): Long =
    (nowMillis - RULE_MATCH_CANDIDATE_MAX_AGE_MILLIS).coerceAtLeast(0L)

/**
 * Duplicate ids are not removed. An id repeated within one chunk matches once, but an id repeated
 * across two chunks can return its row twice.
 */
internal suspend fun LocalAssetDao.getGridProjectionByMediaIdsSafe(
    ids: List<Long>,
): List<LocalAssetGridProjection> =
    chunkForRoomInClause(ids).flatMap { chunk -> getGridProjectionByMediaIds(chunk) }

internal suspend fun LocalAssetDao.getTimelineProjectionByMediaIdsSafe(
    ids: List<Long>,
): List<LocalAssetTimelineProjection> =
    chunkForRoomInClause(ids).flatMap { chunk -> getTimelineProjectionByMediaIds(chunk) }

internal suspend fun LocalAssetDao.getRuleMatchProjectionByMediaIdsSafe(
    ids: List<Long>,
): List<LocalAssetRuleMatchProjection> =
    chunkForRoomInClause(ids).flatMap { chunk -> getRuleMatchProjectionByMediaIds(chunk) }

internal suspend fun LocalAssetDao.getGridProjectionByFingerprintIdsSafe(
    fingerprintIds: List<String>,
): List<LocalAssetGridProjection> =
    chunkForRoomInClause(fingerprintIds).flatMap { chunk ->
        getGridProjectionByFingerprintIds(chunk)
    }

internal suspend fun LocalAssetDao.getByMediaIdsSafe(ids: List<Long>): List<LocalAssetEntity> =
    chunkForRoomInClause(ids).flatMap { chunk -> getByMediaIds(chunk) }

/**
 * Upserts rows built from an earlier read, keeping the place names stored since: the geocoder names a
 * photo while the index or the grouping rebuilds its row. Place names are only set, never cleared.
 */
internal suspend fun SysaTraDatabase.upsertKeepingPlaceNames(rows: List<LocalAssetEntity>): List<LocalAssetEntity> =
    withTransaction {
        // Read inside the same transaction as the write, so a place name stored by the geocoder
        // just before this point is seen here. If a mediaId appears twice in rows, associateBy
        // keeps the last stored match.
        val stored = localAssetDao().getByMediaIdsSafe(rows.map { it.mediaId }).associateBy { it.mediaId }
        rows.map { row ->
            val now = stored[row.mediaId] ?: return@map row
            // A stored non-null name wins over the row's. For example, stored "Lake" and row null
            // keep "Lake"; stored null and row "Park" write "Park".
            row.copy(
                placeName = now.placeName ?: row.placeName,
                placeClusterDisplayName = now.placeClusterDisplayName ?: row.placeClusterDisplayName,
            )
        }.also { localAssetDao().upsertAll(it) }
    }

internal suspend fun LocalAssetDao.getColorFeatureProjectionsSafe(
    ids: List<Long>,
): List<LocalAssetColorFeatureProjection> =
    chunkForRoomInClause(ids).flatMap { chunk -> getColorFeatureProjections(chunk) }

internal suspend fun LocalAssetDao.getClipEmbeddingProjectionsByMediaIdsSafe(
    ids: List<Long>,
): List<LocalAssetClipEmbeddingProjection> =
    chunkForRoomInClause(ids).flatMap { chunk -> getClipEmbeddingProjectionsByMediaIds(chunk) }

internal suspend fun LocalAssetDao.getFingerprintIndexByMediaIdsSafe(
    ids: List<Long>,
): List<LocalAssetFingerprintIndex> =
    chunkForRoomInClause(ids).flatMap { chunk -> getFingerprintIndexByMediaIds(chunk) }

internal suspend fun LocalAssetDao.getCatalogGroupProjectionByMediaIdsSafe(
    ids: List<Long>,
): List<LocalAssetCatalogGroupProjection> =
    chunkForRoomInClause(ids).flatMap { chunk -> getCatalogGroupProjectionByMediaIds(chunk) }

internal suspend fun LocalAssetDao.getPersonPhotoProjectionByMediaIdsSafe(
    ids: List<Long>,
): List<LocalAssetPersonPhotoProjection> =
    chunkForRoomInClause(ids).flatMap { chunk -> getPersonPhotoProjectionByMediaIds(chunk) }

internal suspend fun LocalAssetDao.getUnseenDateProjectionByMediaIdsSafe(
    ids: List<Long>,
): List<LocalAssetUnseenDateProjection> =
    chunkForRoomInClause(ids).flatMap { chunk -> getUnseenDateProjectionByMediaIds(chunk) }

internal suspend fun PhotoFaceDao.getMediaIdsByClusterIdsSafe(clusterIds: List<String>): List<Long> =
    chunkForRoomInClause(clusterIds).flatMap { chunk -> getMediaIdsByClusterIds(chunk) }

/**
 * Each chunk holds at most 24 cluster ids, and each chunk is read 64 rows per page, so one query
 * never returns an unbounded set of BLOB rows.
 */
internal suspend fun PhotoFaceDao.getByClusterIdsSafe(clusterIds: List<String>): List<PhotoFaceEntity> =
    chunkForRoomInClause(clusterIds, ROOM_BLOB_IN_CHUNK_SIZE).flatMap { chunk ->
        loadBlobPaged { limit, offset -> getByClusterIdsPage(chunk, limit, offset) }
    }

internal suspend fun PhotoFaceDao.deleteByClusterIdAndMediaIdsSafe(
    clusterId: String,
    mediaIds: List<Long>,
) {
    // Each chunk is its own DAO call. If a later chunk fails, the deletes from earlier chunks are
    // not rolled back by this helper.
    chunkForRoomInClause(mediaIds).forEach { chunk ->
        deleteByClusterIdAndMediaIds(clusterId, chunk)
    }
}

internal suspend fun PhotoFaceDao.deleteByMediaIdsSafe(mediaIds: List<Long>) {
    chunkForRoomInClause(mediaIds).forEach { chunk -> deleteByMediaIds(chunk) }
}

internal suspend fun LocalAssetDao.deleteByMediaIdsSafe(mediaIds: List<Long>) {
    chunkForRoomInClause(mediaIds).forEach { chunk -> deleteByMediaIds(chunk) }
}

internal suspend fun PrintQueueDao.deleteBatchSafe(mediaIds: List<Long>) {
    chunkForRoomInClause(mediaIds).forEach { chunk -> deleteBatch(chunk) }
}

/**
 * Uses the smaller BLOB chunk size but no paging, so one call can return up to 24 clusters.
 */
internal suspend fun PersonClusterDao.getByIdsSafe(clusterIds: List<String>): List<PersonClusterEntity> =
    chunkForRoomInClause(clusterIds, ROOM_BLOB_IN_CHUNK_SIZE).flatMap { chunk ->
        getByIds(chunk)
    }

/**
 * Link rows from all chunks are concatenated without merging, so the caller receives every link
 * that each chunk returns.
 */
internal suspend fun PhotoFaceDao.clusterMediaLinksForMediaIdsSafe(
    mediaIds: List<Long>,
): List<ClusterMediaLink> =
    chunkForRoomInClause(mediaIds).flatMap { chunk -> clusterMediaLinksForMediaIds(chunk) }

internal suspend fun LocalAssetDao.getFaceContainingMediaIdsSafe(
    ids: List<Long>,
): List<Long> =
    chunkForRoomInClause(ids).flatMap { chunk -> getFaceContainingMediaIds(chunk) }

/**
 * Results follow chunk order, not necessarily the order of ids, because row order within each
 * chunk comes from the DAO query.
 */
internal suspend fun LocalAssetDao.getMemoirThumbProjectionsSafe(
    ids: List<Long>,
): List<MemoirThumbProjection> =
    chunkForRoomInClause(ids).flatMap { chunk -> getMemoirThumbProjections(chunk) }
