package com.sysatra.feature.socialpublish.ui

/** index 에 해당하는 항목을 꺼내 [contentType] 으로 lazy list content type 을 만든다. */
private class SocialCaptionRefineDirectionRowContentTypeLookup<E>(
    private val contentType: (E) -> Any,
    private val items: List<E>,
) : (Int) -> Any {

    /**
     * Directions with equal content types may reuse each other's composition.
     */
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
