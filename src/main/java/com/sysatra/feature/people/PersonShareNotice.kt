/*
 * Each toggle outcome yields a toast or an error, never both: toast is null exactly for the two
 * failure kinds and error is null for all others, so callers can show whichever one is non-null.
 */
package com.sysatra.feature.people

/**
 * Maps per-person share toggle outcomes ([PersonShareToggle.Result.Kind]) to toasts and errors.
 */
object PersonShareNotice {
  fun toast(kind: PersonShareToggle.Result.Kind, wanted: Boolean): PeopleToast? =
      when (kind) {
        PersonShareToggle.Result.Kind.ServerConfirmed ->
            if (wanted) PeopleToast.SharedWithFamily else PeopleToast.UnsharedWithFamily
        // A local-only share asks the user for a family, while a local-only unshare still reports
        // success.
        PersonShareToggle.Result.Kind.LocalOnly ->
            if (wanted) PeopleToast.ShareNeedsFamily else PeopleToast.UnsharedWithFamily
        PersonShareToggle.Result.Kind.RolledBack, PersonShareToggle.Result.Kind.NoClusters -> null
      }

  fun error(kind: PersonShareToggle.Result.Kind, wanted: Boolean): PeopleSaveError? =
      when (kind) {
        PersonShareToggle.Result.Kind.RolledBack, PersonShareToggle.Result.Kind.NoClusters ->
            if (wanted) PeopleSaveError.ShareFailed else PeopleSaveError.UnshareFailed
        else -> null
      }
}
