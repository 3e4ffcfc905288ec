/*
 * Holds the input source and the optional image Uri that start a digitization flow.
 */
package com.sysatra.feature.digitization

import android.net.Uri

data class DigitizationFlowLaunch(
    val inputSource: ScanInputSource,
    /** 待导入的图片 Uri，可为 null。 */
    val importUri: Uri? = null,
)
