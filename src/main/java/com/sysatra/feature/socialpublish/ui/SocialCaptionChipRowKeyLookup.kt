package com.sysatra.feature.socialpublish.ui

/** index 에 해당하는 항목을 꺼내 [key] 로 lazy list key 를 만든다. */
private class SocialCaptionChipRowKeyLookup<E>(
    private val key: (E) -> Any,
    private val items: List<E>,
) : (Int) -> Any {

    /**
     * Throws if index falls outside items; key must give each item a distinct value.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
