/*
 * Lists the content focus categories, which serialize under snake_case names. It also maps loose
 * input strings back to a category, falling back to DAILY when nothing matches.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PublishContentFocus {
    @SerialName("daily")
    DAILY,

    @SerialName("food")
    FOOD,

    @SerialName("fitness")
    FITNESS,

    @SerialName("travel_outing")
    TRAVEL_OUTING,

    @SerialName("family")
    FAMILY,

    @SerialName("work_study")
    WORK_STUDY,

    @SerialName("shopping")
    SHOPPING,

    @SerialName("hotel_stay")
    HOTEL_STAY,

    @SerialName("scenic_review")
    SCENIC_REVIEW,

    @SerialName("pet_life")
    PET_LIFE,

    @SerialName("hobbies")
    HOBBIES,

    @SerialName("social_gathering")
    SOCIAL_GATHERING,
    ;

    /**
     * Lookup order matters: the two aliases are exact, case-sensitive matches checked before the
     * name scan. So "Travel" misses the alias, matches no enum name and ends up as DAILY.
     * Whitespace is not trimmed, so " food" also gives DAILY while "Food" gives FOOD.
     */
    companion object {
        // Accepts the short aliases "travel"/"work", enum names (any case) and serial names; anything else is DAILY.
        fun resolved(raw: String): PublishContentFocus = when (raw) {
            "travel" -> TRAVEL_OUTING
            "work" -> WORK_STUDY
            else -> entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: when (raw) {
            "social_gathering" -> SOCIAL_GATHERING
            "family" -> FAMILY
            "fitness" -> FITNESS
            "work_study" -> WORK_STUDY
            "shopping" -> SHOPPING
            "food" -> FOOD
            "daily" -> DAILY
            "pet_life" -> PET_LIFE
            "hotel_stay" -> HOTEL_STAY
            "scenic_review" -> SCENIC_REVIEW
            "travel_outing" -> TRAVEL_OUTING
            "hobbies" -> HOBBIES
            else -> DAILY
            }
        }
    }
}
