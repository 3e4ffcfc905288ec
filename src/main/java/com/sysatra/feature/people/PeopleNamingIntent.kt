/*
 * Builds and reads the optional cluster id on the people home route, treating null or blank ids as
 * absent.
 */
package com.sysatra.feature.people

object PeopleNamingIntent {
    const val NAV_ARG = "namingClusterId"
    const val HOME_ROUTE = "people_home?$NAV_ARG={$NAV_ARG}"

    fun take(clusterId: String?): String? = clusterId?.takeIf { it.isNotBlank() }

    /**
     * True only for a non-blank id that differs from alreadyConsumedId, so the same id does not
     * open twice.
     */
    fun shouldOpen(clusterId: String?, alreadyConsumedId: String?): Boolean {
        val id = take(clusterId) ?: return false
        return id != alreadyConsumedId
    }

    /**
     * With no id this gives the route ending in "namingClusterId=" with an empty value.
     */
    fun homeRoute(clusterId: String? = null): String =
        "people_home?$NAV_ARG=${take(clusterId).orEmpty()}"
}
