/*
 * Folds the organizing-pipeline signal, the pending-geocoding and eligible-photo counts and an
 * optional timeline into one MemoirHubSnapshot for the hub area. resolve checks its cases in a
 * fixed order and returns at the first match, so earlier checks mask later ones: a paused or
 * unfinished organizing pass hides even an existing timeline. Only the Generated case carries real
 * counts. Every other snapshot reports zero cities, photos and videos and no unseen updates.
 * organizingPaused is always copied from the signal.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 把整理流水线信号 + 时间线快照折叠成 Hub 区域状态。
 *
 * 优先级：
 * 1. 暂停 / 内容未完成 → 不可用（原因=整理照片进度）；
 * 2. 已生成时间线 → 生成态；
 * 3. 可用素材为 0 → 空态；
 * 4. 地点未就绪 → 不可用（原因=GPS 读取或补齐地点）；
 * 5. 其余 → 可生成。
 */
object MemoirHubStateResolver {

    /**
     * contentReady and placeReady default to values derived from the earlier parameters, so
     * callers can override either one without changing organizing or the geocoding count.
     */
    fun resolve(
        organizing: MemoirOrganizingSignal,
        pendingGeocodingCount: Int,
        eligiblePhotoCount: Int,
        timeline: MemoryTimeline?,
        /**
         * 可选 GPS / 元数据就绪信号（gpsReady 默认 true）：
         * - gpsReady false → 不可用，原因=GPS 读取 + (metadataConfirmed/metadataTotal)。
         */
        contentReady: Boolean = organizing.isComplete,
        placeReady: Boolean = pendingGeocodingCount == 0,
        gpsReady: Boolean = true,
        metadataConfirmed: Int = 0,
        metadataTotal: Int = 0,
    ): MemoirHubSnapshot {
        if (organizing.isPaused || !contentReady) {
            return MemoirHubSnapshot(
                stage = MemoirHubStage.NotReady,
                hasUnseenUpdates = false,
                cityCount = 0,
                photoCount = 0,
                videoCount = 0,
                notReady = MemoirNotReadyBlocker.OrganizingPhotos(
                    MemoirNotReadyBlocker.OrganizingProgress(
                        organizedCount = organizing.organizedCount,
                        totalCount = organizing.totalCount,
                        ratio = organizing.ratio,
                        etaText = organizing.etaText,
                    ),
                ),
                organizingPaused = organizing.isPaused,
            )
        }
        // A timeline wins over the empty check. With eligiblePhotoCount 0 and a timeline whose
        // events hold 3 and 5 photos, the stage is Generated with photoCount 8.
        if (timeline != null) {
            return MemoirHubSnapshot(
                stage = MemoirHubStage.Generated,
                hasUnseenUpdates = timeline.hasUnseenUpdates,
                cityCount = timeline.byCity.size,
                photoCount = timeline.events.sumOf { it.photoCount },
                videoCount = timeline.events.sumOf { it.videoCount },
                notReady = null,
                organizingPaused = organizing.isPaused,
            )
        }
        if (eligiblePhotoCount <= 0) {
            return MemoirHubSnapshot(
                stage = MemoirHubStage.Empty,
                hasUnseenUpdates = false,
                cityCount = 0,
                photoCount = 0,
                videoCount = 0,
                notReady = null,
                organizingPaused = organizing.isPaused,
            )
        }
        // contentReady is already known true here, because the first branch returned otherwise.
        // gpsReady is read only when this readiness check fails, so a false gpsReady alone never
        // blocks.
        if (!TimelineReadiness.isFullReady(contentReady, placeReady)) {
            // 阻塞优先级：GPS > 地点。
            val blocker = when {
                !gpsReady -> MemoirNotReadyBlocker.ReadingGps(metadataConfirmed, metadataTotal)
                else -> MemoirNotReadyBlocker.SupplementingPlaces(pendingGeocodingCount)
            }
            return MemoirHubSnapshot(
                stage = MemoirHubStage.NotReady,
                hasUnseenUpdates = false,
                cityCount = 0,
                photoCount = 0,
                videoCount = 0,
                notReady = blocker,
                organizingPaused = organizing.isPaused,
            )
        }
        return MemoirHubSnapshot(
            stage = MemoirHubStage.ReadyToGenerate,
            hasUnseenUpdates = false,
            cityCount = 0,
            photoCount = 0,
            videoCount = 0,
            notReady = null,
            organizingPaused = organizing.isPaused,
        )
    }
}
