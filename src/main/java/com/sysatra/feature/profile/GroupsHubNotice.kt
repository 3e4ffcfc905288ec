/*
 * Lists the groups hub notice kinds; only quota overruns carry details, and both may be null.
 */
package com.sysatra.feature.profile

sealed class GroupsHubNotice {
    data class QuotaExceeded(val tierDisplayName: String?, val max: Int?) : GroupsHubNotice()

    data object LoadFailed : GroupsHubNotice()

    data object CreateFailed : GroupsHubNotice()
}
