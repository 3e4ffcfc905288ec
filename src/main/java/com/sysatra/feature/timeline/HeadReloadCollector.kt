/*
 * Reloads the repository's timeline head once per Unit emission, logging failures instead of
 * letting them end the collecting flow.
 */
package com.sysatra.feature.timeline

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class HeadReloadCollector(
    private val scope: CoroutineScope,
    private val repository: TimelineRepository,
) : FlowCollector<Unit> {
    /** 清理完成后同步重新加载 head，失败只记录日志。 */
    override suspend fun emit(value: Unit) {
        // The reload goes through the repository's reload mutex, so an emission that arrives while
        // another head reload runs waits for it rather than overlapping.
        runCatching { repository.reloadHeadIntoWindow() }
            .onFailure { Log.w("TimelineDeletionPurge", "head reload failed", it) }
    }
}
