/*
 * Picks the quota audience for a share upload: contributor albums come first, then a named family
 * provider when the cloud is not the family sponsor, otherwise the billable owner.
 */
package com.sysatra.feature.common

object CloudQuotaAudienceResolve {
    fun shareUploadAudience(
        isContributorAlbum: Boolean,
        cloudIsFamilySponsor: Boolean,
        familyStorageProviderName: String?,
    ): String = when {
        isContributorAlbum -> CloudQuotaAudienceStorage.ALBUM_CONTRIBUTOR
        !familyStorageProviderName.isNullOrBlank() && !cloudIsFamilySponsor ->
            CloudQuotaAudienceStorage.familyMember(familyStorageProviderName)
        else -> CloudQuotaAudienceStorage.BILLABLE_OWNER
    }
}
