/*
 * Holds one hotel property's naming history as a kotlinx serializable record whose snake_case JSON
 * keys map to camelCase fields. Only id, city, country and checkedOn lack defaults, so decoding
 * needs them. The two computed properties derive display text from latestName and identities.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HotelHistoryProperty(
    val id: String,
    val city: String,
    val country: String,
    val region: String? = null,
    @SerialName("latest_name") val latestName: String? = null,
    val identities: List<HotelHistoryIdentity> = emptyList(),
    val events: List<HotelHistoryEvent> = emptyList(),
    val uncertainties: List<String> = emptyList(),
    val status: String = "history",
    @SerialName("checked_on") val checkedOn: String,
    @SerialName("search_name") val searchName: String? = null,
    @SerialName("time_zone") val timeZone: String = "",
    @SerialName("rename_date") val renameDate: String? = null,
    @SerialName("photo_periods") val photoPeriods: List<HotelPhotoPeriod> = emptyList(),
    @SerialName("name_variants") val nameVariants: List<String> = emptyList(),
    @SerialName("city_variants") val cityVariants: List<String> = emptyList(),
    val sources: List<String> = emptyList(),
) {
    /**
     * Uses the first identity's name when latestName is null, and an empty string when identities
     * is also empty.
     */
    val title: String
        get() = latestName ?: identities.firstOrNull()?.name.orEmpty()

    /**
     * Keeps identity names unequal to latestName in list order, without removing duplicates: names
     * A, B, A with latestName B give "A · A".
     */
    val formerNames: String
        get() = identities.map { it.name }.filter { it != latestName }.joinToString(" · ")
}
