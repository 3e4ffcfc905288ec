package com.sysatra.feature.profile

/** A message shown on the custom group detail screen. */
sealed class CustomGroupNotice {
    /**
     * These notices carry no data. As data objects they compare equal and print their own names.
     */
    data object ActionFailed : CustomGroupNotice()
    data object LoadFailed : CustomGroupNotice()
    data object MemberGone : CustomGroupNotice()
}
