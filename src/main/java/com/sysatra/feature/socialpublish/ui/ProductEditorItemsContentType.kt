/*
 * Maps a lazy list index to the content type of the item there.
 */
package com.sysatra.feature.socialpublish.ui

private class ProductEditorItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
