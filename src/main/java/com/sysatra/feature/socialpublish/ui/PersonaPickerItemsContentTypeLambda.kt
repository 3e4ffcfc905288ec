/*
 * Turns a per-item content-type function into an index-based one over the captured persona
 * options.
 */
package com.sysatra.feature.socialpublish.ui

private class PersonaPickerItemsContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<SocialDraftPersonaOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
