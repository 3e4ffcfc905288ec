/*
 * Returns its inputs unchanged or bundled into small data classes, giving group copy one place to
 * shape its arguments.
 */
package com.sysatra.feature.profile

/**
 * Pass-through helpers that shape the arguments used by group-related copy.
 */
object GroupsCopy {

    /**
     * The count is returned as given, so zero or negative values pass through unchanged.
     */
    fun memberCount(count: Int): Int = count

    fun memberLineArgs(memberCount: Int, inviteCode: String): MemberLineArgs =
        MemberLineArgs(memberCount, inviteCode)

    fun removeAdminName(name: String): String = name

    /**
     * Member and group names stay separate fields and are neither combined nor checked.
     */
    fun transferConfirmArgs(memberName: String, groupName: String): TransferConfirmArgs =
        TransferConfirmArgs(memberName, groupName)

    fun inviteExpiryDate(date: String): String = date

    data class MemberLineArgs(
        val memberCount: Int,
        val inviteCode: String,
    )

    data class TransferConfirmArgs(
        val memberName: String,
        val groupName: String,
    )
}
