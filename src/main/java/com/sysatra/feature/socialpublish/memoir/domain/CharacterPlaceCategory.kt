/*
 * Fourteen place categories, each tied to a lowercase raw string used for lookup.
 */
package com.sysatra.feature.socialpublish.memoir.domain

@Suppress("MagicNumber")
enum class CharacterPlaceCategory(val rawValue: String) {
    Dining("dining"),
    Lodging("lodging"),
    AirTravel("air_travel"),
    RailTravel("rail_travel"),
    Port("port"),
    Sports("sports"),
    Outdoor("outdoor"),
    Entertainment("entertainment"),
    Resort("resort"),
    Performing("performing"),
    Sightseeing("sightseeing"),
    Park("park"),
    Culture("culture"),
    Shopping("shopping");

    companion object {
        /**
         * Exact, case-sensitive match on rawValue, so any unknown or differently cased string
         * yields null.
         */
        fun fromRaw(raw: String): CharacterPlaceCategory? = entries.firstOrNull { it.rawValue == raw }
    }
}
