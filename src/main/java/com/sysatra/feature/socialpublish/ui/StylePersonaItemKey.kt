/*
 * Maps an index to the key of the row at that position in items.
 */
package com.sysatra.feature.socialpublish.ui

class StylePersonaItemKey(
    private val key: (StylePersonaRowUi) -> Any?,
    private val items: List<StylePersonaRowUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
