/*
 * Models draft-operation failures as a sealed exception hierarchy and renders each case in two
 * ways. notice() builds a LongformNotice resource with format arguments for localized display,
 * while userMessage() returns fixed Chinese text. Both treat HTTP statuses in the gateway retry
 * set as a generation timeout.
 */
package com.sysatra.feature.socialpublish.domain

import com.sysatra.feature.socialpublish.R

/** 结构化错误，可渲染为本地化提示或纯文本。 */
sealed class ArticleDraftError : Exception() {
    /**
     * The cases without a payload are singletons, so the when branches match them by identity
     * rather than with is.
     */
    data object Unauthorized : ArticleDraftError()
    data object InvalidURL : ArticleDraftError()
    data object Transport : ArticleDraftError()
    data object RevisionConflict : ArticleDraftError()
    data object InsufficientCredits : ArticleDraftError()

    /** HTTP 错误：状态码与可选的原始响应体 [body]。 */
    data class Http(val statusCode: Int, val body: String? = null) : ArticleDraftError()

    /** 响应解析失败：出错路径 [path] 与缺失字段 [detail]。 */
    data class Decoding(val path: String, val detail: String) : ArticleDraftError()

    /**
     * The when is exhaustive over the sealed cases, so a new subclass will not compile until it
     * gets a branch here and in userMessage().
     */
    fun notice(): LongformNotice =
        when (this) {
            InvalidURL -> LongformArticleCopy.errorInvalidUrlRes().let(LongformNotice::Res)
            Transport -> LongformArticleCopy.errorTransportRes().let(LongformNotice::Res)
            Unauthorized -> LongformArticleCopy.errorUnauthorizedRes().let(LongformNotice::Res)
            RevisionConflict -> LongformArticleCopy.errorRevisionConflictRes().let(LongformNotice::Res)
            InsufficientCredits -> LongformArticleCopy.errorInsufficientCreditsRes().let(LongformNotice::Res)
            is Http -> if (this.statusCode in LongformArticleNetworkSpec.GENERATE_GATEWAY_RETRY_STATUS_CODES) {
                // Statuses in the retry set show timeout copy without the status code. Any other
                // status is passed as the only format argument.
                LongformArticleCopy.errorGatewayTimeoutRes().let(LongformNotice::Res)
            } else {
                LongformNotice.Res(
                    R.string.longform_error_http,
                    listOf(this.statusCode),
                )
            }
            is Decoding -> LongformNotice.Res(R.string.longform_error_decoding, listOf(this.path, this.detail))
        }

    /** 纯文本错误提示。 */
    fun userMessage(): String =
        when (this) {
            // These literals bypass string resources, so this text does not follow the device
            // locale.
            InvalidURL -> "无效 URL"
            Transport -> "网络错误"
            Unauthorized -> "请先登录"
            RevisionConflict -> "草稿已被其他端更新，请刷新"
            InsufficientCredits -> "额度不足"
            is Http -> if (this.statusCode in LongformArticleNetworkSpec.GENERATE_GATEWAY_RETRY_STATUS_CODES) {
                "生成超时，长文需要较长时间处理，请稍后重试"
            } else {
                "请求失败（${this.statusCode}）"
            }
            is Decoding -> "服务端响应解析失败（${this.path} · 缺字段 ${this.detail}）"
        }
}
