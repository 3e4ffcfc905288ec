/*
 * Decides whether a generation attempt keeps its stored requestId or gets a new one, based on
 * freshness and an equal fingerprint. resolve and lastAttemptStyle both go through isFresh;
 * persistStyle only copies style fields onto an existing snapshot.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 生成任务会话（requestId + 幂等指纹）纯逻辑。
 *
 * - 同一指纹在 [MAX_AGE_MS] 内复用 requestId；
 * - 指纹变化或过期则换新 requestId；
 * - 保留用户本轮选的引导作者/作品（与指纹无关）。
 */
object MemoirAttemptSession {
    const val MAX_AGE_MS: Long = 24 * 60 * 60 * 1000L

    fun isFresh(
        stored: MemoirAttemptSessionSnapshot?,
        nowMillis: Long,
    ): Boolean {
        if (stored == null || stored.requestId.isBlank()) return false
        if (stored.createdAtMillis <= 0L) return false
        // Strict less-than, so a snapshot exactly 86,400,000 ms old is stale; a clock earlier than
        // createdAtMillis gives a negative age, which counts as fresh.
        return nowMillis - stored.createdAtMillis < MAX_AGE_MS
    }

    fun resolve(
        stored: MemoirAttemptSessionSnapshot?,
        fingerprint: String,
        nowMillis: Long,
        newId: String,
    ): MemoirAttemptSessionSnapshot {
        // A new snapshot starts with null style fields, dropping any style persisted on the old
        // one.
        if (isFresh(stored, nowMillis) && stored?.fingerprint == fingerprint) {
            return stored
        }
        return MemoirAttemptSessionSnapshot(
            requestId = newId,
            fingerprint = fingerprint,
            createdAtMillis = nowMillis,
        )
    }

    /** 写入引导作者/作品；stored 为 null 时返回 null。 */
    fun persistStyle(
        stored: MemoirAttemptSessionSnapshot?,
        authorId: String?,
        workId: String?,
    ): MemoirAttemptSessionSnapshot? =
        stored?.copy(
            styleAuthorId = authorId,
            styleWorkId = workId,
        )

    fun lastAttemptStyle(
        stored: MemoirAttemptSessionSnapshot?,
        nowMillis: Long,
    ): Pair<String?, String?>? {
        // A fresh snapshot with no style set still yields (null, null) rather than null.
        if (!isFresh(stored, nowMillis)) return null
        return stored?.styleAuthorId to stored?.styleWorkId
    }
}
