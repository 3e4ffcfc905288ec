/*
 * Normalizes the raw input, then picks the invite kind from its prefix and length. canSubmit
 * checks only a 6-character minimum, so it can allow a 6- or 7-character code that kind() still
 * reports as Incomplete.
 */
package com.sysatra.core.common

/**
 * 按前缀与长度判断邀请码类型，以及是否可以提交。
 */
object InviteJoinDetect {
    fun kind(rawCode: String): DetectedInviteKind {
        val normalized = InviteInputFormat.normalized(rawCode)
        if (normalized.length < 2) return DetectedInviteKind.Incomplete

        if (normalized.startsWith("")) {
            return if (normalized.length >= 8) DetectedInviteKind.FamilyPk else DetectedInviteKind.Incomplete
        }

        if (normalized.startsWith("")) {
            return if (normalized.length >= 8) DetectedInviteKind.GroupCg else DetectedInviteKind.Incomplete
        }

        // Input matching neither prefix counts as an album token from 6 characters.
        return if (normalized.length >= 6) DetectedInviteKind.AlbumToken else DetectedInviteKind.Incomplete
    }

    fun canSubmit(rawCode: String, isSubmitting: Boolean): Boolean {
        val normalized = InviteInputFormat.normalized(rawCode)
        return normalized.length >= 6 && !isSubmitting
    }
}
