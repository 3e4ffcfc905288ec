/*
 * Builds place-category stats from the database by reading all user places and all session-asset
 * bindings, grouping asset refs by place, then merging places whose normalized names match. The
 * merged inputs go to the builder along with the caller's eligibility predicate. When there are no
 * places, it returns an empty list early and skips the binding query.
 */
package com.sysatra.feature.socialpublish.memoir.service

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.socialpublish.memoir.domain.CharacterPlaceCategoryStat
import com.sysatra.feature.socialpublish.memoir.domain.CharacterSketchPlaceCategoryBuilder
import com.sysatra.feature.socialpublish.memoir.domain.ConfirmedPlaceCategoryInput
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CharacterSketchPlaceCategoryService @Inject constructor(
    private val database: SysaTraDatabase
) {
    suspend fun stats(
        isTimelineEligible: (String) -> Boolean
    ): List<CharacterPlaceCategoryStat> {
        val places = database.userPlaceDao().getAll()
        if (places.isEmpty()) return emptyList()
        val bindings = database.sessionAssetPlaceDao().getAll()
        // Each place id maps to its asset refs with duplicates removed, so an asset bound twice to
        // one place is counted once.
        val refsByPlace: Map<String, List<String>> = bindings
            .groupBy { it.userPlaceId }
            .mapValues { (_, rows) -> rows.map { it.assetRef }.distinct() }

        // 同名地点合并：首个非空类别优先，绑定素材取并集
        val merged = linkedMapOf<String, ConfirmedPlaceCategoryInput>()
        for (place in places) {
            val nameKey = CharacterSketchPlaceCategoryBuilder.normalizedNameKey(place.displayName)
            // A place whose name normalizes to an empty key is skipped, so its category and refs
            // are dropped.
            if (nameKey.isEmpty()) continue
            val refs = refsByPlace[place.id].orEmpty()
            val existing = merged[nameKey]
            if (existing == null) {
                merged[nameKey] = ConfirmedPlaceCategoryInput(
                    nameKey = nameKey,
                    providerType = place.categoryRaw,
                    boundLocalIdentifiers = refs
                )
            } else {
                // A non-blank existing type wins; otherwise this place's non-blank type fills it,
                // so a blank first type is replaced by a later real one.
                merged[nameKey] = existing.copy(
                    providerType = existing.providerType?.takeIf { it.isNotBlank() }
                        ?: place.categoryRaw?.takeIf { it.isNotBlank() },
                    boundLocalIdentifiers = (existing.boundLocalIdentifiers + refs).distinct()
                )
            }
        }

        // Insertion order of the linked map is kept, so inputs follow the order of the first place
        // seen for each name.
        return CharacterSketchPlaceCategoryBuilder.build(
            inputs = merged.values.toList(),
            isTimelineEligible = isTimelineEligible
        )
    }
}
