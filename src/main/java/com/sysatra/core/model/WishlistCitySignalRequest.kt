/*
 * Serializable city signal request whose country code defaults to null when not given.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistCitySignalRequest(
    val kind: String,
    @SerialName("city_name") val cityName: String,
    @SerialName("country_code") val countryCode: String? = null,
) {
    companion object {
        /**
         * Ready-made value for the kind field.
         */
        const val KindAddUnlisted = "add_unlisted"
    }
}
