/*
 * Converts publish-context lists to and from JSON strings for storage in persona rows. Taboos are
 * stored as their raw string forms, and style examples as two parallel string lists of texts and
 * archetypes; products and shop cards use their own serializers. Every decode swallows parse
 * failures and returns an empty list, so a corrupt or blank column reads as nothing set instead of
 * throwing.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.ProductItem
import com.sysatra.feature.socialpublish.domain.PublishTaboo
import com.sysatra.feature.socialpublish.domain.ShopCard
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import com.sysatra.feature.socialpublish.domain.SocialCaptionStyleExample
import com.sysatra.feature.socialpublish.domain.storageRaw
import com.sysatra.feature.socialpublish.domain.toPublishTaboo

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal object PublishContextJson {
    /**
     * ignoreUnknownKeys lets stored JSON that carries extra fields still decode into the current
     * item types.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun encodeTaboos(taboos: List<PublishTaboo>): String =
        json.encodeToString(ListSerializer(String.serializer()), taboos.map { it.storageRaw() })

    /**
     * Raw strings that toPublishTaboo maps to null are dropped, so the result can be shorter than
     * the stored array.
     */
    fun decodeTaboos(raw: String): List<PublishTaboo> =
        runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }
            .getOrDefault(emptyList())
            .mapNotNull { it.toPublishTaboo() }

    fun encodeStrings(values: List<String>): String =
        json.encodeToString(ListSerializer(String.serializer()), values)

    fun decodeStrings(raw: String): List<String> =
        runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }
            .getOrDefault(emptyList())

    /**
     * The texts list fixes the result length: a text with no archetype at the same index passes
     * null to fromWire, and extra archetypes are ignored. For example, two texts and one archetype
     * give two examples, the second with whatever fromWire returns for null.
     */
    fun decodeStyleExamples(textsRaw: String, archetypesRaw: String): List<SocialCaptionStyleExample> {
        val texts = decodeStrings(textsRaw)
        val archetypes = decodeStrings(archetypesRaw)
        return texts.mapIndexed { index, content ->
            SocialCaptionStyleExample(
                text = content,
                archetypeRaw = SocialCaptionArchetype.fromWire(archetypes.getOrNull(index)).wireValue
            )
        }
    }

    fun encodeProducts(items: List<ProductItem>): String =
        json.encodeToString(ListSerializer(ProductItem.serializer()), items)

    fun decodeProducts(raw: String): List<ProductItem> =
        runCatching { json.decodeFromString(ListSerializer(ProductItem.serializer()), raw) }
            .getOrDefault(emptyList())

    fun encodeShopCards(cards: List<ShopCard>): String =
        json.encodeToString(ListSerializer(ShopCard.serializer()), cards)

    fun decodeShopCards(raw: String): List<ShopCard> =
        runCatching { json.decodeFromString(ListSerializer(ShopCard.serializer()), raw) }
            .getOrDefault(emptyList())
}
