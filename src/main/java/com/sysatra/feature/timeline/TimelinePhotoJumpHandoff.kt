/*
 * Holds one pending timeline jump by capture time; a later request overwrites one not yet taken.
 */
package com.sysatra.feature.timeline

/**
 * 一次性的时间轴跳转焦点，取出后即清空。
 */
internal object TimelinePhotoJumpHandoff {
    private var pending: Request? = null

    data class Request(val dateTakenMillis: Long)

    fun request(dateTakenMillis: Long) {
        pending = Request(dateTakenMillis = dateTakenMillis)
    }

    /**
     * Reads and clears in one step, so a second call returns null until request runs again.
     */
    fun takePending(): Request? =
        pending.also { pending = null }

    fun resetForTests() {
        pending = null
    }
}
