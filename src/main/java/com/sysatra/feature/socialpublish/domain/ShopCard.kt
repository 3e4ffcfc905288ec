/*
 * Holds a serializable shop profile and turns it into prompt text. promptLines yields one header
 * line from the trimmed name and a recognized category, while the companion's productPromptLines
 * formats a product list separately. The category stays a raw string parsed on each read, so
 * unrecognized values survive serialization but drop out of prompts.
 */
package com.sysatra.feature.socialpublish.domain

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 店铺商用信息卡 */
@Serializable
data class ShopCard(
    val id: String = UUID.randomUUID().toString(),
    @SerialName("business_name")
    val businessName: String = "",
    /** 店铺分类 raw（hotel / food / …） */
    val category: String? = null,
    val products: List<ShopProduct> = emptyList(),
    val atmosphere: String = "",
    val highlights: String = "",
    @SerialName("cta_default")
    val ctaDefault: String = "",
) {
    val shopCategory: ShopCategory?
        get() = ShopCategory.fromRaw(category)

    /** 店铺信息的 prompt 行 */
    fun promptLines(): List<String> {
        // Pieces join with spaces, e.g. name " Lakeside Inn " with category "Hotel" gives "店铺信息 —
        // Lakeside Inn (hotel)"; the category appears only after a non-blank name.
        val head = buildList {
            add("店铺信息")
            val name = businessName.trim()
            if (name.isNotEmpty()) {
                add("— $name")
                shopCategory?.let { add("(${it.rawValue})") }
            }
        }.joinToString(" ")
        return listOf(head)
    }

    companion object {
        /** 产品的 prompt 行 */
        fun productPromptLines(products: List<ShopProduct>): List<String> {
            // Empty input yields no lines, not even the heading.
            if (products.isEmpty()) return emptyList()
            return buildList {
                add("本次推荐产品：")
                products.forEach { p ->
                    var line = "- ${p.name}"
                    // Null or blank description and price hint are skipped; any kept ones are
                    // space-joined inside full-width parentheses.
                    val parts = buildList {
                        p.shortDescription?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
                        p.priceHint?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
                    }
                    if (parts.isNotEmpty()) {
                        line += "（${parts.joinToString(" ")}）"
                    }
                    add(line)
                }
            }
        }
    }
}
