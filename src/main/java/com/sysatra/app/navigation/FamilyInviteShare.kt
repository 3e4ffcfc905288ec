/*
 * Shares a family invite through the service and returns normally even if that sharing call
 * throws.
 */
package com.sysatra.app.navigation

import android.content.Context
import com.sysatra.feature.profile.invite.FamilyInviteShareService

internal suspend fun runFamilyInviteShare(
    service: FamilyInviteShareService,
    context: Context,
    familyName: String,
    inviteCode: String,
) {
    // Failures while sharing are ignored.
    runCatching { service.shareFamilyInvite(context, familyName, inviteCode) }
}
