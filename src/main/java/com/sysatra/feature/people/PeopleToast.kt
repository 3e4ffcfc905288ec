/*
 * Defines a closed set of outcome values: singletons for fixed messages, and data classes carrying
 * a photo count, a display name or both, so a `when` over PeopleToast can be exhaustive.
 */
package com.sysatra.feature.people

/**
 * People mutation outcomes that should surface as user-visible copy.
 */
sealed class PeopleToast {
    /**
     * As a data object this has a single instance and a readable toString, so it compares equal
     * without any fields.
     */
    data object Saved : PeopleToast()

    data object MergeSuggestionAccepted : PeopleToast()

    /** carries the target name */
    data class MergedInto(val displayName: String) : PeopleToast()

    data class RemovedFromPerson(val displayName: String) : PeopleToast()
    /**
     * The count is stored as given, and nothing here rejects zero or negative values.
     */
    data class RemovedPhotos(val count: Int) : PeopleToast()
    /**
     * Two values with equal count and name are equal, since data classes compare by their fields.
     */
    data class MovedPhotos(val count: Int, val displayName: String) : PeopleToast()
    data class AddedPhotos(val count: Int, val displayName: String) : PeopleToast()
    data class Stashed(val count: Int) : PeopleToast()
    data class SplitToNew(val count: Int) : PeopleToast()

    data class FaceReviewMerged(val count: Int, val displayName: String) : PeopleToast()

    data object Restored : PeopleToast()
    data object ShareNeedsFamily : PeopleToast()
    data object SharedWithFamily : PeopleToast()
    data object UnsharedWithFamily : PeopleToast()
    data object Undone : PeopleToast()
    data object MeMarked : PeopleToast()
    data object RemovedFromList : PeopleToast()
    data object AllMarkedSeen : PeopleToast()
}
