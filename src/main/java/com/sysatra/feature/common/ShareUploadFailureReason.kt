/*
 * Message fragment the classifier matches to detect cross-uploader share-image rejections.
 */
package com.sysatra.feature.common

object ShareUploadFailureReason {
    const val ONLY_UPLOADER_MAY_UPLOAD = "only uploader may upload share image"
}
