/*
 * Closed set of audience badge shapes, where only Group carries a count.
 */
package com.sysatra.core.model

sealed class AudienceBadgeStructure {
    data object Family : AudienceBadgeStructure()
    data object Friends : AudienceBadgeStructure()
    data class Group(val count: Int) : AudienceBadgeStructure()
}
