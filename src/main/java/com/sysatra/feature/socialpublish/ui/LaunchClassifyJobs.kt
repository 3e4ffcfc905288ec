/*
 * Starts one child coroutine in the receiver scope for each pending reference, and each one calls
 * classifyScreenshotRef with the same shared gate.
 */
package com.sysatra.feature.socialpublish.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/** 逐图添加：并发分类每张图。 */
fun CoroutineScope.launchClassifyJobs(
    pending: List<String>,
    gate: Semaphore,
    model: PublishMaterialLibraryViewModel,
) {
    for (p in pending) {
        launch { model.classifyScreenshotRef(this, gate, p) }
    }
}
