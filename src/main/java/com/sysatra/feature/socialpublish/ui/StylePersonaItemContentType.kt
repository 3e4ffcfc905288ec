/*
 * Turns a per-row content-type function into a lookup by index over items, the form that lazy
 * lists expect.
 */
package com.sysatra.feature.socialpublish.ui

class StylePersonaItemContentType(
    private val contentType: (StylePersonaRowUi) -> Any?,
    private val items: List<StylePersonaRowUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
