package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.ProductItem
import com.sysatra.feature.socialpublish.domain.ShopCard

/**
 * An entry of the draft's persona picker. A null [personaId] maps to the
 * [DEFAULT_OPTION_ID] option id.
 */
data class SocialDraftPersonaOption(
    val personaId: String?,
    val label: String,
    val productMode: String = "none",
    val products: List<ProductItem> = emptyList(),
    val shopCards: List<ShopCard> = emptyList(),
    val sourceTemplateId: String? = null,
) {
    /**
     * Derived on every access, so it always agrees with personaId.
     */
    val id: String get() = optionId(personaId)

    companion object {
        const val DEFAULT_OPTION_ID = "default"

        fun optionId(personaId: String?): String = personaId ?: DEFAULT_OPTION_ID
        // The inverse of optionId: "default" gives null and any other id passes through unchanged.
        // A persona whose id is literally "default" therefore comes back as null.
        fun personaId(fromOptionId: String): String? = fromOptionId.takeUnless { it == DEFAULT_OPTION_ID }
    }
}
