/*
 * Classifies how a booking was made, pairing each channel's raw string code with a label for
 * display.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * Booking channel classification.
 */
enum class LongformBookingChannel(val rawValue: String, val displayName: String) {
    OFFICIAL("official", "官网"),
    AMEX_FHR("amexFHR", "Amex FHR"),
    POINTS("points", "积分兑换"),
    OTA("ota", "OTA"),
    OTHER_CHANNEL("otherChannel", "其他"),
    ;

    companion object {
        /**
         * Matches rawValue exactly and case-sensitively, so any unknown string gives null.
         */
        fun fromRaw(raw: String): LongformBookingChannel? = entries.firstOrNull { it.rawValue == raw }
    }
}
