package com.sysatra.feature.socialpublish.ui

/** 칩 행 `items` 의 기본 contentType: 항목과 무관하게 항상 null 을 돌려준다. */
internal object SocialCaptionChipRowNoKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every chip shares a single null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
