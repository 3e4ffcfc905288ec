/*
 * Every case is a stateless singleton object, so a when over RestoreError can be exhaustive
 * without an else branch.
 */
package com.sysatra.feature.digitization

/** Error cases for the restore flow. */
sealed class RestoreError {
    object CreditsInsufficient : RestoreError()
    object ServerFailed : RestoreError()
    object MissingFinal : RestoreError()
    object DecodeFailed : RestoreError()
    object SaveFailed : RestoreError()
    object Generic : RestoreError()
}
