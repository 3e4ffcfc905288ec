package com.sysatra.feature.timeline

object PhotoPlaceDisplayName {

    /**
     * Builds a place name from address parts. Uses the feature name unless it repeats a
     * city-level part or looks like a Plus Code, then the street parts, then the
     * sub-locality, locality and admin area.
     */
    fun fromAddressParts(
        featureName: String?,
        thoroughfare: String?,
        subThoroughfare: String?,
        subLocality: String?,
        locality: String?,
        adminArea: String?,
        country: String?,
    ): String? {
        val cityNames = setOfNotNull(locality.clean(), adminArea.clean(), country.clean())
        // A feature name equal to the locality, admin area or country is dropped so the city is
        // not shown as the place.
        val feature = featureName.clean()?.takeUnless { it in cityNames || it.isPlusCode() }
        if (feature != null) return feature

        // The parts are joined with no separator, so "Main St" and "12" give "Main St12".
        val street = listOfNotNull(thoroughfare.clean(), subThoroughfare.clean())
            .joinToString("")
            .takeIf { it.isNotEmpty() }
        if (street != null) return street

        // The country is never returned; it only rules out a feature name. All parts empty gives
        // null.
        subLocality.clean()?.let { return it }
        return locality.clean() ?: adminArea.clean()
    }

    /** True when the display name is empty or only repeats the locality. */
    fun isCityOnlyDisplay(displayName: String?, locality: String?): Boolean {
        val name = displayName?.trim().orEmpty()
        if (name.isEmpty()) return true
        val city = locality?.trim().orEmpty()
        // A blank locality never matches, so only an empty name counts.
        return city.isNotEmpty() && name == city
    }

    /** Returns the longer of the two trimmed names, keeping [stored] on ties. */
    fun preferMoreSpecific(stored: String?, resolved: String?): String? {
        val storedValue = stored.clean() ?: return resolved.clean()
        val resolvedValue = resolved.clean() ?: return storedValue
        return when {
            // On equal length, the stored name wins.
            resolvedValue.length > storedValue.length -> resolvedValue
            else -> storedValue
        }
    }

    /**
     * Any '+' together with any digit counts as a Plus Code.
     */
    private fun String.isPlusCode(): Boolean = contains('+') && any { it.isDigit() }

    private fun setOfNotNull(vararg values: String?): Set<String> = values.filterNotNull().toSet()

    private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
}
