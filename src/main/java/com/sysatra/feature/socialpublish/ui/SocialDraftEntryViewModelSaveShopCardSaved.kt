/*
 * Stores a shop card on a persona and reports whether that persona exists.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.ShopCard
import com.sysatra.feature.socialpublish.service.PublishContextJson

internal suspend fun saveShopCardSaved(model: SocialDraftEntryViewModel, personaId: String, card: ShopCard): Boolean {
    val entity = model.database.stylePersonaDao().getById(personaId) ?: return false
    // Writes a one-card list, so any cards already saved on the persona are replaced, not appended
    // to.
    val updated = entity.copy(shopCardsRaw = PublishContextJson.encodeShopCards(listOf(card)))
    model.database.stylePersonaDao().upsert(updated)
    return true
}
