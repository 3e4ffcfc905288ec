/*
 * Holds the state of the restore workbench screen: the scan being restored, its version chain with
 * a selected index, the tool and job in progress, and the compare slider. Derived properties read
 * the selected version and the running flag, so these values are never stored twice.
 */
package com.sysatra.feature.digitization

/**
 * 修復工作台 UI 狀態。
 */
data class RestoreWorkbenchUiState(
    val artifact: ScanArtifact,
    /** 版本鏈。 */
    val versions: List<RestoreVersion> = emptyList(),
    /** 當前顯示/比較所指版本的索引。 */
    val currentIndex: Int = 0,
    /** 正在執行的工具；非 null 即運行中。 */
    val runningTool: RestoreTool? = null,
    /** 進行中工具的 jobId。 */
    val runningJobId: String? = null,
    /** 當前運行是否已扣分。 */
    val creditCharged: Boolean = false,
    /** 是否保留原圖暖調。 */
    val preserveWarmth: Boolean = true,

    /** 狀態提示；可為 null。 */
    val status: RestoreStatus? = null,
    /** 技術錯誤。 */
    val error: RestoreError? = null,
    /** 是否展示前後對比滑塊。 */
    val showCompare: Boolean = false,
    /** 對比滑塊位置 0..1。 */
    val compareRatio: Float = 0.5f
) {
    /**
     * An out-of-range index is clamped rather than failing: with 3 versions, index 5 gives
     * versions[2] and -1 gives versions[0]. The empty check comes first because coerceIn throws on
     * an empty range.
     */
    val currentVersion: RestoreVersion? get() =
        if (versions.isEmpty()) null else versions.getOrNull(currentIndex.coerceIn(versions.indices))

    /** 當前版本是否有可供滑塊比較的基底圖。 */
    val canCompare: Boolean get() = currentVersion?.baseImage != null

    /**
     * Only runningTool decides this; runningJobId may still be null while a tool counts as
     * running.
     */
    val isRunning: Boolean get() = runningTool != null
}
