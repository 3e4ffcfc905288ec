/*
 * Supplies the string resource used as the incoming receiver banner title.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes

object ReceiverIncomingBannerCopy {
    @StringRes
    fun titleRes(): Int = R.string.albums_receiver_incoming
}
