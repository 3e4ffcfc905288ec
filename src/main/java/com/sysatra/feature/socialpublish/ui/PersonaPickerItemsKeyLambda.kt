/*
 * Turns a per-item key function into an index-based one over the captured persona options.
 */
package com.sysatra.feature.socialpublish.ui

private class PersonaPickerItemsKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<SocialDraftPersonaOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
