package com.sysatra.feature.socialpublish.ui

/** 다듬기 방향 행 `items` 의 기본 contentType: 항목과 무관하게 항상 null 을 돌려준다. */
internal object SocialCaptionRefineDirectionRowNoKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every direction chip shares a null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
