package com.sysatra.feature.wishlist

/**
 * [WishlistLibraryDelete.request] 的结果三态:Finished / Unsupported / Failed。
 */
sealed interface WishlistLibraryDeleteOutcome {
    /** 删除结束:confirmed 为确认已删除的条目 id,unconfirmed 为未能确认的条目 id。 */
    data class Finished(val confirmed: List<Long>, val unconfirmed: List<Long>) : WishlistLibraryDeleteOutcome
    /** 不支持删除。 */
    data object Unsupported : WishlistLibraryDeleteOutcome
    /** 删除失败。 */
    data object Failed : WishlistLibraryDeleteOutcome
}
