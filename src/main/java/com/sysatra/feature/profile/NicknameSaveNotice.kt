/*
 * Three outcomes a nickname save can report, none carrying data.
 */
package com.sysatra.feature.profile

sealed class NicknameSaveNotice {
    data object InvalidLength : NicknameSaveNotice()
    data object Offline : NicknameSaveNotice()
    data object SaveFailed : NicknameSaveNotice()
}
