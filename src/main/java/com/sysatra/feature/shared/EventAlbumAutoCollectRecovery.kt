/*
 * Returns, in noticedIds order, the non-blank noticed ids that are neither pending nor presented
 * and were taken no earlier than maxAgeMs before now.
 */
package com.sysatra.feature.shared

/**
 * noticed 되었지만 pending/presented 어디에도 없는 최근 항목을 골라낸다.
 * 순수 함수 — plain [List]로 결정적 테스트 가능.
 */
object EventAlbumAutoCollectRecovery {
    const val RECENT_MAX_AGE_MS: Long = 48L * 60L * 60L * 1000L

    fun recentNoticedUnpresented(
        noticedIds: Collection<String>,
        pendingIds: Collection<String>,
        presentedIds: Collection<String>,
        takenAtEpochMs: Map<String, Long>,
        nowEpochMs: Long,
        maxAgeMs: Long = RECENT_MAX_AGE_MS,
    ): List<String> {
        val pending = pendingIds.toSet()
        val presented = presentedIds.toSet()
        val cutoff = nowEpochMs - maxAgeMs
        // A missing timestamp falls back to Long.MIN_VALUE and always fails the cutoff.
        return noticedIds.filter { id ->
            id.isNotBlank() &&
                id !in pending &&
                id !in presented &&
                (takenAtEpochMs[id] ?: Long.MIN_VALUE) >= cutoff
        }
    }
}
