package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One reusable product.
 *
 * Only [name] and [description] are serialized. [photos] is `@Transient` and
 * defaults to `emptyList()`, so a deserialized item carries no photos.
 */
@Serializable
data class ProductItem(
    val name: String,
    val description: String? = null,
    // Reference photos this item carries. Never serialized (@Transient);
    // defaults empty, e.g. for items built by sanitized().
    @Transient val photos: List<ProductItemPhoto> = emptyList(),
) {
    /**
     * sanitized() cuts long values rather than rejecting them: a 45-char name keeps its first 30
     * chars, a null description stays null, and photos stays empty.
     */
    companion object {
        /** Copy that enforces the item caps (name <=30, description <=60). */
        fun sanitized(name: String, description: String?): ProductItem = ProductItem(
            name = name.take(30),
            description = description?.take(60),
        )
    }
}
