/*
 * Classifies one screenshot ref while holding a permit from the caller's semaphore, then either
 * marks it collapsed or saves its placement, refreshes presentation and advances progress.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.service.StyleSampleRead
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore

internal suspend fun PublishMaterialLibraryViewModel.classifyScreenshotRef(
    scope: CoroutineScope,
    gate: Semaphore,
    ref: String,
) { // 截屏识别归类：读取 → 安置并持久化。
    gate.acquire()
    try {
        // Checked after waiting for the permit, so a cancelled scope does no read.
        scope.ensureActive()
        val uri = _state.value.pool.firstOrNull { it.ref == ref }?.uri
        val outcome = try {
            screenshotReader.read(ref, uri)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            StyleSampleRead.Unavailable
        }
        when (outcome) {
            StyleSampleRead.Unavailable -> forcedCollapsedRefs.add(ref)
            is StyleSampleRead.Placed -> verdictStore.save(outcome.placement, ref)
        }
        refreshPresentation()
        // Capped at screenTotal, so extra calls cannot push progress past the total.
        _state.update {
            it.copy(
                screenCompleted = (it.screenCompleted + 1).coerceAtMost(it.screenTotal),
            )
        }
    } finally {
        // Released in finally, so a failing or cancelled read never keeps the permit.
        gate.release()
    }
}
