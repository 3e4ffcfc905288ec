/*
 * Failures that long-image rendering can report, modelled as a sealed exception hierarchy so
 * callers can throw them and match every case exhaustively.
 */
package com.sysatra.feature.socialpublish.memoir.export

sealed class MemoirLongImageRendererError : Exception() {
    /** 没有可渲染的内容 */
    data object NoContent : MemoirLongImageRendererError()
    /** 画布高度超出上限 */
    data class TooTall(val height: Float) : MemoirLongImageRendererError()
    /** 小红书分页数超出上限 */
    data class XhsPageLimitExceeded(val needed: Int, val max: Int) : MemoirLongImageRendererError()
    /** 小红书单个 block 超过一页可用高度 */
    data object XhsBlockTooTall : MemoirLongImageRendererError()
}
