package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Whether leaving the memoir studio UI should cancel the in-flight generation:
 * only while a generation is running.
 */
object MemoirGenerationTaskLifecycle {
    /**
     * Returns the flag unchanged, so an idle studio is never cancelled.
     */
    fun shouldCancelOnDisappear(isGenerating: Boolean): Boolean = isGenerating
}
