/*
 * Passes the captured option's id to the persona callback; does nothing when that callback is
 * null.
 */
package com.sysatra.feature.socialpublish.ui

private class PersonaPickerSelectAction(
    private val onPersonaChange: ((String) -> Unit)?,
    private val option: SocialDraftPersonaOption,
) : () -> Unit {
    override fun invoke() {
        onPersonaChange?.invoke(option.id)
    }
}
