/*
 * Gathers the timeout and gateway-retry constants for longform generation requests; the resource
 * timeout (360 s) is longer than the request timeout (300 s).
 */
package com.sysatra.feature.socialpublish.domain

/**
 * 长文生成请求的超时与网关重试配置。
 */
object LongformArticleNetworkSpec {
    const val REQUEST_TIMEOUT_SECONDS = 300L

    const val RESOURCE_TIMEOUT_SECONDS = 360L

    const val GENERATE_GATEWAY_RETRY_DELAY_MS = 2_000L

    /** 生成请求遇到这些网关状态码时重试。 */
    val GENERATE_GATEWAY_RETRY_STATUS_CODES: Set<Int> = setOf(502, 503, 504)
}
