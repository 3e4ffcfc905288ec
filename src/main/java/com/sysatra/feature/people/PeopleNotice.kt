/*
 * Turns the people feature's toast, save-error and undo notice values into localized text during
 * composition. Each function is a `when` expression, so it must cover every case of its input
 * type, and a new case needs its own branch here. Cases that carry a count or display name pass
 * those values as format arguments to the string resource.
 */
package com.sysatra.feature.people

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Because `stringResource` reads resources from the composition, this can be called only from
 * composable code. Where a case has two arguments, count comes first and display name second.
 */
@Composable
fun peopleToastText(toast: PeopleToast): String = when (toast) {
    is PeopleToast.Stashed -> stringResource(R.string.people_toast_stashed, toast.count)
    is PeopleToast.SplitToNew -> stringResource(R.string.people_toast_split, toast.count)
    PeopleToast.Saved -> stringResource(R.string.people_toast_saved)
    PeopleToast.RemovedFromList -> stringResource(R.string.people_toast_removed_from_list)
    PeopleToast.Undone -> stringResource(R.string.people_toast_undone)
    PeopleToast.Restored -> stringResource(R.string.people_toast_restored)
    PeopleToast.AllMarkedSeen -> stringResource(R.string.people_toast_all_marked_seen)
    is PeopleToast.MergedInto -> stringResource(R.string.people_toast_merged_into, toast.displayName)
    // Unlike `MergedInto`, this case carries no name, so its message cannot say which person was
    // merged.
    PeopleToast.MergeSuggestionAccepted -> stringResource(R.string.people_toast_merge_suggestion)
    is PeopleToast.RemovedPhotos -> stringResource(R.string.people_toast_removed_photos, toast.count)
    is PeopleToast.FaceReviewMerged -> stringResource(R.string.people_toast_review_merged, toast.count, toast.displayName)
    is PeopleToast.MovedPhotos -> stringResource(R.string.people_toast_moved_photos, toast.count, toast.displayName)
    PeopleToast.MeMarked -> stringResource(R.string.people_toast_me_marked)
    is PeopleToast.RemovedFromPerson -> stringResource(R.string.people_toast_removed_from_person, toast.displayName)
    PeopleToast.SharedWithFamily -> stringResource(R.string.people_share_success)
    PeopleToast.UnsharedWithFamily -> stringResource(R.string.people_unshare_success)
    PeopleToast.ShareNeedsFamily -> stringResource(R.string.people_share_needs_family)
    is PeopleToast.AddedPhotos -> stringResource(R.string.people_add_more_added_toast, toast.count, toast.displayName)
}

/**
 * No error case carries data, so each message is fixed text.
 */
@Composable
fun peopleSaveErrorText(error: PeopleSaveError): String = when (error) {
    PeopleSaveError.SaveFailed -> stringResource(R.string.people_error_save_failed)
    PeopleSaveError.MergeFailed -> stringResource(R.string.people_error_merge_failed)
    PeopleSaveError.RenameFailed -> stringResource(R.string.people_error_rename_failed)
    PeopleSaveError.MergeSuggestionFailed -> stringResource(R.string.people_error_merge_suggestion_failed)
    PeopleSaveError.ShareFailed -> stringResource(R.string.people_error_share_failed)
    PeopleSaveError.UnshareFailed -> stringResource(R.string.people_error_unshare_failed)
}

/**
 * `MergedInto` here uses the same string resource as the toast of that name, so the two messages
 * read the same.
 */
@Composable
fun peopleUndoText(notice: PeopleUndoNotice): String = when (notice) {
    PeopleUndoNotice.NameDeleted -> stringResource(R.string.people_toast_name_deleted)
    is PeopleUndoNotice.MergedInto -> stringResource(R.string.people_toast_merged_into, notice.displayName)
}
