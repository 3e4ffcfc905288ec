package com.sysatra.feature.shared

/**
 * 单次扫描候选评估的纯函数工具。
 *
 * 输入：候选记录列表 + 配置。
 * 输出：要新增到 EventAlbum 的候选集合 + 各类丢弃计数（调试用）。
 *
 * 不修改任何持久化数据；不读取 Android 上下文。
 */
object EventAlbumAutoCollectScanner {

    /**
     * 调度执行一次扫描。
     */
    fun scan(
        records: List<EventAlbumAutoCollectCandidateRecord>,
        existingFingerprintIds: Set<String>,
        settings: EventAlbumAutoCollectSettings,
        isMeConfigured: Boolean,
        rejectedFingerprints: Set<String>,
        ignoredFingerprints: Set<String> = emptySet()
    ): EventAlbumAutoCollectScanOutcome {
        // Only-me skipping applies only when a me identity is configured. The person constraint
        // turns on only if some name is non-blank.
        val gateSettings = EventAlbumAutoCollectGate.Settings(
            windowStartEpochMs = settings.windowStartEpochMs,
            windowEndEpochMs = settings.windowEndEpochMs,
            includeScreenshots = settings.includeScreenshots,
            skipOnlyMe = settings.skipOnlyMe && isMeConfigured,
            personDimensionEnabled = settings.personNames.any { it.isNotBlank() },
            personMinimumCooccurrence = settings.personMinimumCooccurrence
        )

        val toAdd = mutableListOf<EventAlbumAutoCollectCandidateRecord>()
        val merged = mutableListOf<EventAlbumAutoCollectCandidateRecord>()
        var outsideWindow = 0
        var noPerson = 0
        var noDimension = 0
        var nonMemory = 0
        var onlyMe = 0
        var rejected = 0
        var ignored = 0
        // Insertion order is kept, so the first record wins for each fingerprint. For example,
        // with fingerprints A, A, B and A already existing: the first A is merged, the second A is
        // dropped uncounted, and B goes to the gate.
        val localSeen = LinkedHashSet<String>()
        for (rec in records) {
            val fp = rec.fingerprintId.orEmpty()
            // Records with a null or empty fingerprint skip dedup entirely, and each one is sent
            // to the gate.
            if (fp.isNotEmpty()) {
                if (fp in localSeen) continue
                localSeen.add(fp)
                // Already-present fingerprints are merged before the gate runs, so the window,
                // rejection and ignore rules are never checked for them.
                if (fp in existingFingerprintIds) {
                    merged.add(rec)
                    continue
                }
            }
            val decision = EventAlbumAutoCollectGate.decide(
                takenAtEpochMs = rec.takenAtEpochMs,
                contentKindRaw = rec.contentKindRaw,
                isScreenshot = rec.isScreenshot,
                faceCount = rec.faceCount,
                meFaceCount = rec.meFaceCount,
                fingerprintId = rec.fingerprintId,
                settings = gateSettings,
                rejectedFingerprints = rejectedFingerprints,
                ignoredFingerprints = ignoredFingerprints,
                matchingPersonCount = rec.matchingPersonCount
            )
            if (decision.shouldCollect) {
                toAdd.add(rec)
                continue
            }
            // A null skip reason adds to no counter, so the counts may sum to less than the
            // skipped records.
            when (decision.skipReason) {
                EventAlbumAutoCollectGate.SkipReason.OutsideTimeWindow -> outsideWindow++
                EventAlbumAutoCollectGate.SkipReason.NoPersonMatch -> noPerson++
                EventAlbumAutoCollectGate.SkipReason.NoDimensionMatch -> noDimension++
                EventAlbumAutoCollectGate.SkipReason.NonMemoryContent -> nonMemory++
                EventAlbumAutoCollectGate.SkipReason.OnlyMe -> onlyMe++
                EventAlbumAutoCollectGate.SkipReason.RejectedByUser -> rejected++
                EventAlbumAutoCollectGate.SkipReason.IgnoredByUser -> ignored++
                null -> Unit
            }
        }
        return EventAlbumAutoCollectScanOutcome(
            candidatesToAdd = toAdd,
            duplicatesMerged = merged,
            outsideWindowCount = outsideWindow,
            noPersonMatchCount = noPerson,
            noDimensionMatchCount = noDimension,
            nonMemoryContentCount = nonMemory,
            onlyMeCount = onlyMe,
            rejectedByUserCount = rejected,
            ignoredByUserCount = ignored
        )
    }
}
