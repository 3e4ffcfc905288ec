package com.sysatra.feature.profile

/**
 * Pure copy builders for the profile screens.
 *
 * Kept resource-free; callers resolve the returned args into localized text.
 */
object ProfileInboxCopy {
    /** Args for the Family row subtitle. */
    data class FamilyMembersSubtitleArgs(
        val memberCount: Int,
        val familyName: String,
        val pendingJoinCount: Int,
    )

    /** Builds the Family row subtitle args. */
    fun familyMembersSubtitleArgs(
        memberCount: Int,
        familyName: String,
        pendingJoinCount: Int,
    ): FamilyMembersSubtitleArgs =
        FamilyMembersSubtitleArgs(memberCount, familyName, pendingJoinCount)
}
