package com.sysatra.core.network

/**
 * 申诉探测的结果。
 */
enum class AccountSuspensionProbe {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal and compareTo results.
     */
    Restored,

    /** 仍是 403 `account suspended`——账号停用中。 */
    StillSuspended,

    /** 401 `token revoked`——session 已不被信任。 */
    SessionInvalid,

    /** 其他情况——无结论。 */
    Inconclusive,
}
