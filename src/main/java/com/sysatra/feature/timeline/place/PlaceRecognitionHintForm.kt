package com.sysatra.feature.timeline.place

/**
 * Prefills the hint dialog: the saved text wins, and an admin-level field the save left unset is
 * completed from the reverse geocode, so the geocode never overwrites text that was already saved.
 * The note is never taken from the geocode.
 */
object PlaceRecognitionHintForm {

    /** A saved hint's text, before the geocode fills its unset admin-level fields. */
    data class Saved(
        val country: String?,
        val province: String?,
        val city: String?,
        val note: String?,
    )

    /** The four hint fields the dialog shows, ready to seed its form. */
    data class Values(val country: String, val province: String, val city: String, val note: String)

    /**
     * Each field is settled on its own, so a hint can mix saved text with geocoded text.
     */
    fun resolve(saved: Saved?, geocoded: PlaceRecognitionGeocodedAdmin?): Values {
        val country = saved?.country.orEmpty()
        val province = saved?.province.orEmpty()
        val city = saved?.city.orEmpty()
        val note = saved?.note.orEmpty()
        if (geocoded == null) return Values(country, province, city, note)
        /**
         * Only a field saved as null takes the trimmed geocode; a field saved as "" stays empty.
         * For example, a null city with geocoded " Lyon " gives "Lyon".
         */
        return Values(
            country = country.ifEmpty { if (saved?.country == null) geocoded.country.trim() else country },
            province = province.ifEmpty { if (saved?.province == null) geocoded.province.trim() else province },
            city = city.ifEmpty { if (saved?.city == null) geocoded.city.trim() else city },
            note = note,
        )
    }

    /** Trims a raw admin-level part, treating a missing part as empty. */
    private fun String?.clean(): String = this?.trim().orEmpty()

    /**
     * The admin-level fields a successful reverse geocode offers, or null when the geocode did not
     * resolve or named nothing. [locality] is preferred over [subAdministrativeArea] for the city slot.
     */
    fun geocodedAdmin(
        isResolved: Boolean,
        country: String?,
        province: String?,
        locality: String?,
        subAdministrativeArea: String?,
    ): PlaceRecognitionGeocodedAdmin? {
        // An unresolved geocode offers nothing, even if parts were passed in.
        if (!isResolved) return null
        val geocodedCountry = country.clean()
        val geocodedProvince = province.clean()
        // A locality that is blank after trimming falls back to subAdministrativeArea.
        val geocodedCity = locality.clean().ifEmpty { subAdministrativeArea.clean() }
        // When all three parts are empty, this returns null, so resolve keeps only the saved text.
        if (geocodedCountry.isEmpty() && geocodedProvince.isEmpty() && geocodedCity.isEmpty()) return null
        return PlaceRecognitionGeocodedAdmin(geocodedCountry, geocodedProvince, geocodedCity)
    }

    /** As above, with the row's `geocodingState`; only the "resolved" state counts as resolved. */
    fun geocodedAdmin(
        geocodingState: String?,
        country: String?,
        province: String?,
        locality: String?,
        subAdministrativeArea: String?,
    ): PlaceRecognitionGeocodedAdmin? =
        geocodedAdmin(geocodingState == "resolved", country, province, locality, subAdministrativeArea)
}
