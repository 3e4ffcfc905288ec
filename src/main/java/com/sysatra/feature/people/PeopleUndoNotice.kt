package com.sysatra.feature.people

/**
 * People-domain undo outcomes the screen must surface as copy.
 */
sealed class PeopleUndoNotice {
    /** name deleted */
    data object NameDeleted : PeopleUndoNotice()

    /** merged into */
    data class MergedInto(
        val displayName: String) : PeopleUndoNotice()
}
