package com.sysatra.feature.shared

/**
 * 자동수집 복구 — 기기 스캔(`fresh`) 대비 앨범별 로컬 ledger 로 "신규" 산출.
 */
object EventAlbumAutoCollectReconcile {

    data class Result(
        val baselineEstablished: Boolean,
        /** 다음 호출을 위해 저장할 갱신된 baseline ledger. */
        val seenLocalIds: Set<String>,
        /** 이번 호출에서 변경된 per-album preview ledger(변경분만). */
        val previewSeenUpdates: Map<String, Set<String>>,
        /** per-album 신규 id. */
        val newcomersByAlbum: Map<String, List<String>>,
        /** true 면 baseline 미확정 상태에서 빈 fresh → 아무 것도 안 함. */
        val skippedEmptyBaseline: Boolean,
    )

    /**
     * @param fresh 기기 스캔 id
     * @param baselineEstablished 이전에 baseline 이 확정됐는지
     * @param seenLocalIds 누적 baseline ledger
     * @param previewSeenByAlbum per-album preview ledger
     * @param enabledAlbumIds 자동수집 on 이벤트 앨범 id
     */
    fun diff(
        fresh: List<String>,
        baselineEstablished: Boolean,
        seenLocalIds: Set<String>,
        previewSeenByAlbum: Map<String, Set<String>>,
        enabledAlbumIds: Collection<String>,
        /** per-album 신규에서 제외할 id. */
        suppressedLocalIds: Set<String> = emptySet(),
    ): Result {
        // baseline 미확정 + 빈 스냅샷이면 baseline 을 빈 채로 확정하지 않는다.
        if (!baselineEstablished && fresh.isEmpty()) {
            return Result(
                baselineEstablished = false,
                seenLocalIds = seenLocalIds,
                previewSeenUpdates = emptyMap(),
                newcomersByAlbum = emptyMap(),
                skippedEmptyBaseline = true,
            )
        }

        /**
         * Before a baseline exists, any earlier ledger is discarded and replaced by this snapshot.
         */
        val newSeen = seenLocalIds.toMutableSet().apply {
            if (!baselineEstablished) {
                clear()
                addAll(fresh)
            }
            addAll(fresh)
        }

        val albumUpdates = LinkedHashMap<String, Set<String>>()
        val newcomers = LinkedHashMap<String, List<String>>()
        for (albumId in enabledAlbumIds) {
            if (albumId.isBlank()) continue
            val seen = previewSeenByAlbum[albumId]?.toMutableSet() ?: LinkedHashSet()
            val before = seen.toSet()
            // 비어 있는 per-album ledger 는 현재 스냅샷으로 부트스트랩한다.
            if (seen.isEmpty() && fresh.isNotEmpty()) {
                seen.addAll(fresh)
            }
            // Suppressed ids are left out of newcomers but still join the ledger below, so they
            // are not reported later either. For example, seen {a}, fresh [a, b] and suppressed
            // {b} give no newcomers and a ledger of {a, b}.
            val deviceOnly = fresh.filterNot { it in seen || it in suppressedLocalIds }
            if (deviceOnly.isNotEmpty()) {
                newcomers[albumId] = deviceOnly
            }
            seen.addAll(fresh)
            // Only changed albums are returned, each with its full ledger rather than just the
            // added ids.
            if (seen != before) {
                albumUpdates[albumId] = seen
            }
        }
        return Result(
            baselineEstablished = true,
            seenLocalIds = newSeen,
            previewSeenUpdates = albumUpdates,
            newcomersByAlbum = newcomers,
            skippedEmptyBaseline = false,
        )
    }
}
