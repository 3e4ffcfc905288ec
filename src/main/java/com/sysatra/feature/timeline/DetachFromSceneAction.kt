/*
 * Callable wrapper that passes an id and a (Long) -> Unit callback straight to detachFromScene.
 */
package com.sysatra.feature.timeline

class DetachFromSceneAction(
    private val viewModel: TimelineViewModel,
) {
    operator fun invoke(id: Long, callback: (Long) -> Unit) {
        viewModel.detachFromScene(id, callback)
    }
}
