/*
 * Holds the quota audience keys; for example, familyMember("A") yields "family_member:A".
 */
package com.sysatra.feature.common

object CloudQuotaAudienceStorage {
    const val BILLABLE_OWNER = "billable_owner"
    const val ALBUM_CONTRIBUTOR = "album_contributor"
    const val FAMILY_MEMBER_PREFIX = "family_member:"

    fun familyMember(providerName: String): String = FAMILY_MEMBER_PREFIX + providerName
}
