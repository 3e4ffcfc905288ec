/*
 * Chooses bottom bar content and scan banner visibility as pure functions of scan, transfer and
 * coverage snapshots. resolve only yields Hidden or a Transfer kind, whose display comes from the
 * fixed priority in resolveTransferKind. The banner overloads chain from coverage to a capability
 * snapshot.
 */
package com.sysatra.feature.common

/** 合成 ambient 底栏内容种类（纯函数）。 */
object AmbientStatusBarDerive {
    fun resolve(
        scan: LibraryScanProgress,
        transfer: TransferAmbientSnapshot,
        transferVisible: Boolean,
    ): AmbientBarKind {
        // If transfer is not visible, the bar stays Hidden whatever the transfer holds.
        if (transferVisible) {
            resolveTransferKind(transfer)?.let { return it }
        }
        return AmbientBarKind.Hidden
    }

    /** 能力快照要求横幅或存在优先进度时展示扫描详情横幅。 */
    fun shouldShowScanDetailBanner(
        capability: LibraryCapabilityProgressSnapshot,
        resolved: AmbientBarKind,
        priorityProgress: LibraryScanPriorityProgress? = null,
    ): Boolean = capability.showBanner || priorityProgress != null

    /**
     * Derives a capability snapshot from coverage and scan, then defers with the scan's priority
     * progress.
     */
    fun shouldShowScanDetailBanner(
        scan: LibraryScanProgress,
        coverage: PlaceCoverageSnapshot,
        resolved: AmbientBarKind,
    ): Boolean = shouldShowScanDetailBanner(
        LibraryCapabilitySnapshots.resolve(coverage, scan),
        resolved,
        scan.priorityProgress,
    )

    /**
     * Decides from the scan's own showBanner flag alone.
     */
    fun shouldShowScanDetailBanner(scan: LibraryScanProgress, resolved: AmbientBarKind): Boolean =
        scan.showBanner

    /** 扫描状态图标未隐藏即视为扫描活跃。 */
    fun isScanActiveForBar(progress: LibraryScanProgress): Boolean =
        scanStatusMode(progress) != ScanStatusMode.Hidden

    /**
     * Priority is failures, pause reason, active syncing, then a past completion; e.g. failed 2
     * while active still shows Failure. Null when none applies.
     */
    private fun resolveTransferKind(transfer: TransferAmbientSnapshot): AmbientBarKind? {
        if (transfer.failed > 0) {
            return AmbientBarKind.Transfer(transfer, display = TransferBarDisplay.Failure)
        }
        transfer.pausedReason?.let { reason ->
            return AmbientBarKind.Transfer(transfer, display = TransferBarDisplay.Paused(reason))
        }
        if (transfer.isActive) {
            return AmbientBarKind.Transfer(transfer, display = TransferBarDisplay.Syncing)
        }
        if (transfer.lastCompletedAtMillis != null) {
            return AmbientBarKind.Transfer(transfer, display = TransferBarDisplay.Completed)
        }
        return null
    }
}
