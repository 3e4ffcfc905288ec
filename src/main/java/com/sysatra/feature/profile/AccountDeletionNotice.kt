/*
 * Closed set of four stateless notices; a when over them can be exhaustive without else.
 */
package com.sysatra.feature.profile

sealed class AccountDeletionNotice {
    data object ExportFailed : AccountDeletionNotice()
    data object ConfirmMismatch : AccountDeletionNotice()
    data object RequestFailed : AccountDeletionNotice()
    data object LoadFailed : AccountDeletionNotice()
}
