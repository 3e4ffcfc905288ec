/*
 * Callback object that calls onEditPersonaContext with a null id and the row's title, whereas
 * StylePersonaRowItem passes row.id.
 */
package com.sysatra.feature.socialpublish.ui

private class EditPersonaContextAction(
    private val onEditPersonaContext: (String?, String?) -> Unit,
    private val row: StylePersonaRowUi,
) : () -> Unit {
    override fun invoke() {
        onEditPersonaContext(null, row.title)
    }
}
