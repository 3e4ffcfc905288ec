package com.sysatra.feature.timeline

/** 忽略 flag 与查询，仅返回 Unit。 */
class FlagAndQueryHandler {
    /**
     * Declared suspend but never suspends; it returns immediately whatever the inputs.
     */
    suspend operator fun invoke(
        flag: Boolean,
        query: String,
    ) {
    }
}
