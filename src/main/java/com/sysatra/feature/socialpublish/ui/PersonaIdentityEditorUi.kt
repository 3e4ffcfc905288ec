package com.sysatra.feature.socialpublish.ui

/**
 * Editable persona identity state; [canEdit] tells whether the fields may be changed.
 */
internal data class PersonaIdentityEditorUi(
    val canEdit: Boolean = false,
    val name: String = "",
    val emoji: String = "",
    val sourceTemplateId: String? = null,
)
