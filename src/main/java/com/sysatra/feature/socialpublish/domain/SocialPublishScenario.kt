/*
 * Lists the publishing scenarios. Each entry's wireValue equals its SerialName, so the two stay
 * aligned only if both are edited together.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 发布场景；[wireValue] 为其稳定序列化标识。 */
@Serializable
enum class SocialPublishScenario {
    @SerialName("daily")
    DAILY,

    @SerialName("travel")
    TRAVEL,

    @SerialName("food_place")
    FOOD_PLACE,

    @SerialName("parenting")
    PARENTING,

    @SerialName("milestone")
    MILESTONE,
    ;

    /**
     * Exhaustive when, so a new scenario will not compile without a string here.
     */
    val wireValue: String
        get() =
            when (this) {
                DAILY -> "daily"
                TRAVEL -> "travel"
                FOOD_PLACE -> "food_place"
                PARENTING -> "parenting"
                MILESTONE -> "milestone"
            }
}
