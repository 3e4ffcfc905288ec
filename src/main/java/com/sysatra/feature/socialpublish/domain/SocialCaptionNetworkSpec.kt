package com.sysatra.feature.socialpublish.domain

/** 文案生成 API：网络与重试业务常量集中维护。 */
object SocialCaptionNetworkSpec {

    /**
     * 文案生成请求超时（秒）。
     */
    const val REQUEST_TIMEOUT_SECONDS: Long = 200L

    /** 总墙钟超时（秒）；略大于 [REQUEST_TIMEOUT_SECONDS]。 */
    const val RESOURCE_TIMEOUT_SECONDS: Long = 240L

    /**
     * 配额查询对瞬时网络错误最多尝试该次数。
     */
    const val QUOTA_FETCH_MAX_ATTEMPTS: Int = 2

    /** [QUOTA_FETCH_MAX_ATTEMPTS] 之间的退避（毫秒）。 */
    const val QUOTA_FETCH_RETRY_DELAY_MS: Long = 300L

    /**
     * 文案生成请求值得再试一次的网关类响应状态码。
     */
    val GENERATE_GATEWAY_RETRY_STATUS_CODES: Set<Int> = setOf(502, 503, 504)
}
